/*
 * Builds a tile row for one actor configuration: an image with a name tooltip, a play-mode icon
 * whose tooltip lists its keys, and three gadget slots, over a background in the actor's colour.
 * Everything except the gadget slots is bound to configuration properties, so it follows later
 * edits. The gadget slots follow a set property that reinit binds to a live actor's owned gadgets
 * and finish unbinds and empties. Each change refills the slots.
 */
package fr.mibevan.patrice.lab.ui;

import static fr.mibevan.patrice.lab.ui.Resources.I18N;

import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.KeyCodesConfig;
import fr.mibevan.patrice.lab.config.PlayCommand;
import fr.mibevan.patrice.lab.game.Actor;
import fr.mibevan.patrice.lab.game.Gadget;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SetProperty;
import javafx.beans.property.SimpleSetProperty;
import javafx.collections.FXCollections;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.TilePane;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Displays an actor.
 */
final class ActorPaneController {
    private final TilePane view = new TilePane();
    private final ImageManager imageManager;
    /**
     * Exactly three slots, so at most three gadgets are shown and any extra ones in the set are
     * ignored.
     */
    private final List<Label> gadgetLabels = List.of(new Label(), new Label(), new Label());
    /**
     * Starts empty so the slots are blank until reinit binds a real actor.
     */
    private final SetProperty<Gadget> gadgetSetProperty = new SimpleSetProperty<>(FXCollections.emptyObservableSet());

    ActorPaneController(ActorConfig actorConfig, ObjectProperty<KeyCodesConfig> keyCodesConfigProperty, ImageManager imageManager) {
        this.imageManager = imageManager;
        createView(actorConfig, keyCodesConfigProperty);
    }

    private void createView(ActorConfig actorConfig, ObjectProperty<KeyCodesConfig> keyCodesConfigProperty) {
        ImageView nameImageView = new ImageView();
        // The binding recomputes, and fetches the image again, whenever the configured image name
        // changes.
        nameImageView.imageProperty().bind(
                Bindings.createObjectBinding(() -> imageManager.getImage32(actorConfig.getImageName()), actorConfig.imageNameProperty())
        );
        Tooltip nameTooltip = new Tooltip();
        nameTooltip.graphicProperty().bind(
                Bindings.createObjectBinding(
                        () -> new FontIcon(actorConfig.getActorType().getIconCode()),
                        actorConfig.actorTypeProperty()));
        nameTooltip.textProperty().bind(actorConfig.nameProperty());
        Label nameLabel = new Label("", nameImageView);
        nameLabel.setTooltip(nameTooltip);

        Label playCommandLabel = new Label();
        playCommandLabel.getStyleClass().add("play-command");
        playCommandLabel.graphicProperty().bind(Bindings.createObjectBinding(() ->
                        new FontIcon(actorConfig.getPlayCommand().playMode().getIconCode()),
                actorConfig.playCommandProperty()));
        Tooltip playCommandTooltip = new Tooltip();
        // Depends on both the play command and the key-code configuration, so the text refreshes
        // when either one changes.
        playCommandTooltip.textProperty().bind(
                Bindings.createStringBinding(
                        () -> computeKeysTooltipText(actorConfig.getPlayCommand(), keyCodesConfigProperty.get()),
                        actorConfig.playCommandProperty(),
                        keyCodesConfigProperty));
        playCommandLabel.setTooltip(playCommandTooltip);
        // Refills the slots from the set the property holds after each change.
        gadgetSetProperty.addListener((observable, oldSet, newSet) -> updateGadgetLabels(newSet));

        view.getChildren().add(nameLabel);
        view.getChildren().add(playCommandLabel);
        view.getChildren().addAll(gadgetLabels);
        view.getStyleClass().addAll("tile-pane", "actor-pane");
        // Null radii and insets in BackgroundFill mean square corners and a fill covering the
        // whole pane.
        view.backgroundProperty().bind(
                Bindings.createObjectBinding(() -> new Background(
                                new BackgroundFill(
                                        actorConfig.getColor(),
                                        null,
                                        null)
                        ),
                        actorConfig.colorProperty()));
    }

    private static String computeKeysTooltipText(PlayCommand playCommand, KeyCodesConfig keyCodesConfig) {
        // The switch expression must cover every play mode. Only manual play appends the keys of
        // the actor's key set.
        return switch (playCommand.playMode()) {
            case MANUAL_PLAY ->
                    I18N.getString("actor.playNode.MANUAL_PLAY.tooltip") + " " + KeyPlaceController.getKeysText(keyCodesConfig, playCommand.keySetNumber());
            case AUTO_PLAY -> I18N.getString("actor.playNode.AUTO_PLAY.tooltip");
            case NO_PLAY -> I18N.getString("actor.playNode.NO_PLAY.tooltip");
        };
    }

    private void updateGadgetLabels(Set<Gadget> gadgetSet) {
        Iterator<Gadget> iterator = gadgetSet.iterator();
        // Labels and gadgets advance in step, in the set's iteration order. For example, a set of
        // two gadgets fills the first two labels and clears the third.
        for (Label gadgetLabel : gadgetLabels) {
            if (iterator.hasNext()) {
                var gadget = iterator.next();
                gadgetLabel.setGraphic(new ImageView(imageManager.getImage32(gadget.getImageName())));
                gadgetLabel.setTooltip(new Tooltip(I18N.getString(gadget.getI18nKey())));
            } else {
                gadgetLabel.setGraphic(null);
                gadgetLabel.setTooltip(null);
            }
        }
    }

    Parent getView() {
        return view;
    }

    void reinit(Actor actor) {
        // bind replaces any earlier binding, so calling reinit for another actor switches the
        // slots to that actor's gadgets.
        gadgetSetProperty.bind(actor.ownedGadgetSetProperty());
    }

    void finish() {
        // Unbinding must come first, because a bound property cannot be set. Setting an empty set
        // then clears all slots through the listener.
        gadgetSetProperty.unbind();
        gadgetSetProperty.set(FXCollections.emptyObservableSet());
    }
}
