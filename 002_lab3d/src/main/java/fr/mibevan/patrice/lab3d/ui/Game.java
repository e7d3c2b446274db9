/*
 * Runs one play session. The constructor builds a Mover from the application's camera holder, 3D
 * root and speed property, then starts an AnimationTimer that calls animate on every frame. A
 * false result stops the timer, turns the running flag false and shows a victory alert. close
 * stops it the same way. The labyrinth and start position stay available so the same maze can be
 * replayed.
 */
package fr.mibevan.patrice.lab3d.ui;

import fr.mibevan.patrice.lab3d.build.LabPoint;

import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.Parent;
import javafx.scene.control.Alert;

class Game implements AutoCloseable {

    private static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.lab3d.ui.i18n");
    private final RichLabyrinth lab;
    private final LabPoint initialPos;
    private final Parent world;
    private final AnimationTimer animationTimer;
    /**
     * Starts true because the timer is started in the constructor, and it is only ever set back to
     * false.
     */
    private final ReadOnlyBooleanWrapper runningProperty = new ReadOnlyBooleanWrapper(true);

    Game(RichLabyrinth lab, LabPoint initialPos, Parent world, Lab3dApplication app) {

        this.lab = lab;
        this.initialPos = initialPos;
        this.world = world;

        var mover = new Mover(lab, initialPos, app.getCameraMan(), app.getRoot3d(), app.speedProperty());
        animationTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // A false result from animate is taken as the end of the game.
                if (!mover.animate(now)) {
                    stopGame();
                    var alert = new Alert(Alert.AlertType.INFORMATION);
                    // The world must already be inside a scene when the game ends, since the alert
                    // takes its owner window from it.
                    alert.initOwner(world.getScene().getWindow());
                    alert.setHeaderText(null);
                    alert.setTitle(I18N.getString("game.victoryAlert.title"));
                    alert.setContentText(I18N.getString("game.victoryAlert.text"));
                    // show and not showAndWait, because JavaFX refuses showAndWait during
                    // animation processing such as this handle call.
                    alert.show();
                }
            }
        };
        animationTimer.start();
    }

    /**
     * Shared by the victory path and close, and running it twice is harmless: the stopped timer
     * stays stopped and setting false again fires no change.
     */
    private void stopGame() {
        animationTimer.stop();
        runningProperty.set(false);
    }

    RichLabyrinth getLabyrinth() {
        return lab;
    }

    LabPoint getInitialPos() {
        return initialPos;
    }

    Parent getWorld() {
        return world;
    }

    ReadOnlyBooleanProperty runningProperty() {
        return runningProperty.getReadOnlyProperty();
    }


    @Override
    public void close() {
        stopGame();
    }
}
