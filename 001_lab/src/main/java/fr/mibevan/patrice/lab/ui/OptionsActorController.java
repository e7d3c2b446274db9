package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.config.KeyCodesConfig;
import fr.mibevan.patrice.lab.config.PlayCommand;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controleur pour la configuration d'un acteur.
 */
class OptionsActorController {
    private static final Logger LOGGER = LogManager.getLogger(OptionsActorController.class);

    /**
     * Controleur commun.
     * Il assure le suivi des informations globales (couleur et image).
     */
    private final OptionsActorsController common;
    /**
     * La configuration de l'acteur modifiée par l'utilisateur.
     * Ces modifications seront appliquées si l'utilisateur clique sur le bouton OK de la fenêtre d'options.
     */
    private final ActorConfig actorConfig;
    /**
     * Le gestionnaire d'image utilisé pour la résolution de {@link #imageNameProperty}.
     */
    private final ImageManager imageManager;
    /**
     * La vue qu'on retourne via {@link #getView()}.
     */
    private final HBox view = new HBox();
    /**
     * Nom de l'acteur.
     */
    private final TextField actorName = new TextField();
    /**
     * La commande de jeu de l'acteur.
     */
    private final ComboBox<PlayCommand> playCommandComboBox = new ComboBox<>();
    /**
     * Le type d'acteur.
     */
    private final ComboBox<ActorType> actorTypeComboBox = new ComboBox<>();
    /**
     * Bouton qui permet de choisir l'image de l'icône de l'acteur.
     */
    private final Button imageButton = new Button();
    /**
     * Voir {@link #imageButton}, remplacer "image" par "couleur".
     */
    private final Button colorButton = new Button();
    /**
     * Propriété liée avec le code de l'image.
     * Contrairement à la configuration de l'acteur,
     * qui ne contient que le code de l'image configurée au démarrage de la modale d'options,
     * cette propriété est mise à jour si l'utilisateur choisit une autre image pour l'acteur.
     */
    private final StringProperty imageNameProperty;
    /**
     * Propriété contenant l'image affichée dans le bouton {@link #imageButton}.
     * CEtte propriété est liée avec {@link #imageNameProperty}.
     */
    private final ObjectProperty<Image> imageProperty = new SimpleObjectProperty<>();
    /**
     * Propriété liée avec la couleur de l'acteur.
     */
    private final ObjectProperty<Color> colorProperty;
    /**
     * Les codes des touches servant à la configuration des jeux de touches manuels.
     */
    private final KeyCodesConfig keyCodesConfig;

    OptionsActorController(OptionsActorsController common,
                           ActorConfig actorConfig,
                           boolean isIdle,
                           ImageManager imageManager,
                           KeyCodesConfig keyCodesConfig) {
        this.common = common;
        this.actorConfig = actorConfig;
        this.imageManager = imageManager;
        this.keyCodesConfig = keyCodesConfig;

        colorProperty = new SimpleObjectProperty<>(actorConfig.getColor());
        String currentImageName = this.actorConfig.getImageName();
        // Each actor records its starting image and colour in the shared lists, so the choice
        // dialogs of the other actors see them as taken. Two actors with the same image or colour
        // give two entries.
        this.common.getUsedImageNames().add(currentImageName);
        this.common.getUsedColors().add(colorProperty.get());
        imageNameProperty = new SimpleStringProperty(currentImageName);
        createView(isIdle);
    }

    /**
     * Création de la vue.
     * La propriété {@link #imageProperty} est liée à {@link #imageNameProperty} pour que la vue se mette à jour
     * si l'utilisateur change d'image pour l'acteur.
     */
    private void createView(final boolean isIdle) {
        // The image is recomputed from the image manager each time the name changes, so picking a
        // new image only needs to set imageNameProperty.
        imageProperty.bind(Bindings.createObjectBinding(() -> this.imageManager.getImage32(imageNameProperty.get()), imageNameProperty));

        ImageView imageView = new ImageView();
        imageView.imageProperty().bind(imageProperty);
        imageButton.getStyleClass().add("actor"); // The CSS class
        imageButton.setGraphic(imageView);
        imageButton.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.actors.image.tooltip")));
        // The dialog's owner window is read at click time, so the view must already be in a scene
        // when the button is used.
        imageButton.setOnAction(event -> ImageChoiceDialog.showAndWait(view.getScene().getWindow(), imageManager, common.getUsedImageNames(), imageNameProperty.get(), colorProperty.get())
                .ifPresent(newImageName -> {
                    // The old name is removed before the new one is added. The shared list then
                    // holds exactly one entry for this actor's current image. Removing by value
                    // drops a single occurrence, so a duplicate left by another actor stays.
                    String ejectedImageName = imageNameProperty.get();
                    LOGGER.trace("Image {} replaces image {}", newImageName, ejectedImageName);
                    common.getUsedImageNames().remove(ejectedImageName);
                    imageNameProperty.set(newImageName);
                    common.getUsedImageNames().add(newImageName);
                }));

        Rectangle colorRectangle = new Rectangle(32, 32);
        colorRectangle.fillProperty().bind(colorProperty);
        colorButton.setGraphic(colorRectangle);
        colorButton.getStyleClass().add("color"); // The CSS class
        colorButton.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.actors.color.tooltip")));
        colorButton.setOnAction(event -> ColorChoiceDialog.showAndWait(view.getScene().getWindow(), common.getUsedColors(), colorProperty.get())
                .ifPresent(newColor -> {
                    // Same bookkeeping as for the image: one entry per actor for its current
                    // colour in the shared list.
                    Color ejectedColor = colorProperty.get();
                    LOGGER.trace("Color {} replaces color {}", newColor, ejectedColor);
                    common.getUsedColors().remove(ejectedColor);
                    colorProperty.set(newColor);
                    common.getUsedColors().add(newColor);
                }));

        actorName.setText(actorConfig.getName());
        actorName.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.actors.name.tooltip")));
        HBox.setHgrow(actorName, Priority.ALWAYS);

        actorTypeComboBox.getItems().addAll(ActorType.ACTOR_TYPES);
        Callback<ListView<ActorType>, ListCell<ActorType>> actorTypeCellFactory =
                listView -> new ListCell<>() {
                    @Override
                    protected void updateItem(ActorType actorType, boolean empty) {
                        super.updateItem(actorType, empty);
                        if (actorType == null || empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(Resources.I18N.getString(actorType.getI18nKey()));
                            setGraphic(new FontIcon(actorType.getIconCode()));
                        }
                    }
                };
        // The closed combo box shows the button cell, not a cell from the factory. Without this
        // line the selected type would not show its translated text and icon. The list view
        // argument is not used, so null is passed.
        actorTypeComboBox.setButtonCell(actorTypeCellFactory.call(null)); // Assignation de la cellule par défaut
        actorTypeComboBox.setCellFactory(actorTypeCellFactory);
        actorTypeComboBox.setValue(actorConfig.getActorType());
        actorTypeComboBox.setDisable(!isIdle); // Le type d'acteur n'est modifiable qu'en l'absence de partie en cours

        Callback<ListView<PlayCommand>, ListCell<PlayCommand>> playCommandCellFactory =
                listView -> new ListCell<>() {
                    @Override
                    protected void updateItem(PlayCommand playCommand, boolean empty) {
                        super.updateItem(playCommand, empty);
                        updatePlayCommandCell(this, playCommand, empty);
                    }
                };
        playCommandComboBox.setButtonCell(playCommandCellFactory.call(null)); // Assignation de la cellule par défaut
        playCommandComboBox.setCellFactory(playCommandCellFactory);
        playCommandComboBox.setTooltip(new Tooltip(Resources.I18N.getString("options.tab.actors.playCommand.tooltip")));

        PlayCommand playCommand = actorConfig.getPlayCommand();
        // Item order decides the first entries of the list. Idle: no command, auto, then four
        // manual sets (6 items). Game running with no command: the same 6 items, but the box is
        // disabled. Game running with a command: auto and the four manual sets only (5 items), so
        // the actor cannot be switched to no command.
        if (isIdle) { // Sans partie en cours, l'absence de commande est proposée
            playCommandComboBox.getItems().add(PlayCommand.NO_PLAY_COMMAND); // Mise en début de liste
        } else if (playCommand == PlayCommand.NO_PLAY_COMMAND) {
            playCommandComboBox.getItems().add(PlayCommand.NO_PLAY_COMMAND);
            playCommandComboBox.setDisable(true); // Un acteur sans commande le reste pendant la partie
        }
        playCommandComboBox.getItems().add(PlayCommand.AUTO_PLAY_COMMAND);
        // Four manual key sets, indices 0 to 3, matching the four panels of the commands tab.
        for (int i = 0; i < PlayCommand.KEY_SET_COUNT; i++) {
            playCommandComboBox.getItems().add(PlayCommand.getManual(i));
        }
        // The value is set here, before the actors controller adds its swap listener, so this
        // first selection never triggers a swap.
        playCommandComboBox.setValue(playCommand);
        // keyCodesConfig is the shared copy being edited in the commands tab. The manual entries
        // therefore show the new keys before OK is pressed.
        keyCodesConfig.addListener(observable -> { // Force la mise à jour du texte des touches manuelles configurées de la liste
            List<PlayCommand> list = playCommandComboBox.getItems();
            for (int i = 0; i < list.size(); i++) {
                PlayCommand pc = list.get(i);
                if (pc.isManual()) {
                    // Setting an element to itself sends a replace change. The cells redraw with
                    // the current key text without the list's content or order changing.
                    list.set(i, pc); // Modifie juste la valeur de cette ligne de la liste, ce qui force la mise à jour du texte
                }
            }
        });

        view.getChildren().addAll(imageButton, colorButton, actorName, actorTypeComboBox, playCommandComboBox);
        view.getStyleClass().addAll("hbox", "actor-config");
    }

    /**
     * Only a manual command shows text, the keys of its set. Auto and no command show just their
     * play mode icon.
     */
    private void updatePlayCommandCell(ListCell<PlayCommand> cell, PlayCommand playCommand, boolean empty) {
        if (playCommand == null || empty) {
            cell.setGraphic(null);
            cell.setText(null);
            cell.setTooltip(null);
        } else {
            cell.setGraphic(new FontIcon(playCommand.playMode().getIconCode()));
            if (playCommand.isManual()) {
                cell.setText(KeyPlaceController.getKeysText(keyCodesConfig, playCommand.keySetNumber()));
            } else {
                cell.setText(null);
            }
            // The tooltip key is built from the play mode's string form: "actor.playNode." + mode
            // + ".tooltip".
            cell.setTooltip(new Tooltip(Resources.I18N.getString("actor.playNode." + playCommand.playMode() + ".tooltip")));
        }
    }

    Parent getView() {
        return view;
    }

    /**
     * This is the combo box's own value property. Setting it changes the selection, and the actors
     * controller relies on that to swap key sets between actors.
     */
    ObjectProperty<PlayCommand> getPlayCommandProperty() {
        return playCommandComboBox.valueProperty();
    }

    /**
     * This is the only place the actor's configuration is written. On cancel, the edits stay in
     * the controls and are dropped with them.
     */
    void onOK() {
        actorConfig.setImageName(imageNameProperty.get());
        actorConfig.setName(normalizeName(actorName.getText()));
        actorConfig.setColor(colorProperty.get());
        actorConfig.setActorType(actorTypeComboBox.getValue());
        actorConfig.setPlayCommand(playCommandComboBox.getValue());
    }

    /**
     * Trims the name, replaces an empty result with "?", and upper-cases only the first character
     * when it is lower case. Example: "  bob " gives "Bob", "   " gives "?", and "éva" gives
     * "Éva".
     */
    private static String normalizeName(final String input) {
        String text = input.trim();
        if (text.isEmpty()) {
            text = "?"; // Default name for an empty input
        } else if (Character.isLowerCase(text.charAt(0))) {
            text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }
        return text;
    }
}
