/*
 * Stacks one actor pane per actor configuration in a vertical box, keeping each pane in a map
 * under its configuration. reinit connects each playing actor's pane to the game actor found by
 * the configuration's index, and finish releases every pane.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorsConfig;
import fr.mibevan.patrice.lab.config.PlayCommand;
import fr.mibevan.patrice.lab.game.Actors;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Displays list of actors.
 */
class ActorsPaneController {
    private final VBox view = new VBox();
    /**
     * Filled in createView for every configuration, so the lookups in reinit and finish always
     * find a pane for the same configurations.
     */
    private final Map<ActorConfig, ActorPaneController> actorPaneMap = new HashMap<>();
    private final ActorsConfig actorsConfig;

    ActorsPaneController(ActorsConfig actorsConfig, ImageManager imageManager) {
        this.actorsConfig = actorsConfig;
        createView(imageManager);
    }

    private void createView(ImageManager imageManager) {
        for (ActorConfig actorConfig : actorsConfig) {
            ActorPaneController actorPane = new ActorPaneController(actorConfig, actorsConfig.keyCodesConfigProperty(), imageManager);
            actorPaneMap.put(actorConfig, actorPane);
            // Let each actor pane stretch vertically.
            VBox.setVgrow(actorPane.getView(), Priority.ALWAYS);
            view.getChildren().add(actorPane.getView());
        }
    }

    Parent getView() {
        return view;
    }

    void reinit(Actors actors) {
        for (ActorConfig actorConfig : actorsConfig) {
            // Actors with no play command are skipped and their panes keep empty gadget slots,
            // while finish still resets every pane.
            if (actorConfig.getPlayCommand() != PlayCommand.NO_PLAY_COMMAND) {
                actorPaneMap.get(actorConfig).reinit(actors.getActor(actorConfig.getIndex()));
            }
        }
    }

    void finish() {
        for (ActorConfig actorConfig : actorsConfig) {
            actorPaneMap.get(actorConfig).finish();
        }
    }
}
