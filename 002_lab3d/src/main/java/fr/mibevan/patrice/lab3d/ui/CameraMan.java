/*
 * Holds one Rotate about the Y axis and one Translate, handing out the same shared instances so
 * that whoever changes them moves whatever they are attached to.
 */
package fr.mibevan.patrice.lab3d.ui;

import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

class CameraMan {

    private final Rotate rotate = new Rotate(0, Rotate.Y_AXIS);
    private final Translate translate = new Translate();

    Translate getTranslate() {
        return translate;
    }

    Rotate getRotate() {
        return rotate;
    }
}
