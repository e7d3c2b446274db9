package fr.mibevan.patrice.savolo.spi;

import javafx.scene.Parent;

/**
 * An interface giving access to the root {@link Parent} view
 * node, and bearing an implementation specific controller.
 */
public interface ViewController {

    /**
     * The point of entry into the node hierarchy
     *
     * @return the Parent node
     */
    Parent getView();

    /**
     * Called when this ViewController's view is made
     * visible.
     *
     * @implSpec Implementation should do nothing by default.
     */
    default void start() {
    }

    /**
     * Called when this ViewController' is no more
     * visible.
     *
     * @implSpec Implementation should do nothing by default.
     */
    default void stop() {
    }

}
