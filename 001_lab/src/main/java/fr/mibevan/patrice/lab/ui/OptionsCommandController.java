package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.common.Direction;
import fr.mibevan.patrice.lab.config.KeyCodesConfig;
import fr.mibevan.patrice.lab.config.PlayCommand;
import fr.mibevan.patrice.lab.config.PlayMode;

import java.text.MessageFormat;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controleur pour la configuration des jeux de touches manuels.
 */
class OptionsCommandController {
    /**
     * Format d'affichage pour le tooltip des touches.
     */
    private static final String KEY_FOR_DIRECTION_FORMAT = Resources.I18N.getString("options.key.for.direction.format");
    /**
     * Les codes des touches servant à la configuration des jeux de touches manuels.
     */
    private final KeyCodesConfig keyCodesConfig;
    /**
     * La vue qu'on retourne via {@link #getView()}.
     */
    private final GridPane view = new GridPane();

    /**
     * Construction du controleur de configuration des jeux de touches manuels.
     * @param keyCodesConfig Les jeux de touches manuels configurées
     */
    OptionsCommandController(KeyCodesConfig keyCodesConfig) {
        this.keyCodesConfig = keyCodesConfig;
        createView();
    }

    /**
     * Création de la vue.
     * La vue affiche un panel par jeu de touches manuel, sur une grille de deux colonnes.
     */
    private void createView() {
        view.getStyleClass().addAll("grid-pane", "command-options");

        // Four key sets on two columns: i = 0 goes to (0,0), 1 to (1,0), 2 to (0,1), 3 to (1,1).
        for (int i = 0; i < PlayCommand.KEY_SET_COUNT; i++) {
            view.add(createSubView(i), i % 2, i / 2);
        }
    }

    /**
     * Création de la vue d'un jeu de touches manuels.
     * @param keySetNumber Indice du jeu de touches configuré
     * @return La vue configurée pour le jeu de touches concerné
     */
    private Parent createSubView(final int keySetNumber) {
        GridPane grid = new GridPane();
        grid.getStyleClass().addAll("grid-pane", "manual-command");

        for (Direction dir : Direction.DIRECTIONS) {
            // Each key receives its editable code and a binding that marks that single key as
            // invalid.
            KeyPlaceController kpc = new KeyPlaceController(keyCodesConfig.keyCodeProperty(keySetNumber, dir),
                    keyCodesConfig.unitaryInvalidBinding(keySetNumber, dir));
            kpc.getView().getStyleClass().add(dir.toString()); // Pour appliquer le CSS
            kpc.getView().setTooltip(new Tooltip(MessageFormat.format(KEY_FOR_DIRECTION_FORMAT,
                    Resources.I18N.getString(dir.getI18nKey()))));
            // Cell (1,1) is the centre of a 3-by-3 grid. A column delta of -1 puts the key in
            // column 0, and a delta of +1 puts it in column 2.
            grid.add(kpc.getView(), 1 + dir.getColDelta(), 1 + dir.getLineDelta()); // Placement autour du centre selon la direction
        }

        Label center = new Label("", new FontIcon());
        center.getStyleClass().add("center");
        grid.add(center, 1, 1);

        TitledPane titledPane = new TitledPane();
        titledPane.getStyleClass().addAll("titled-pane", "manual-command");
        titledPane.setGraphic(new FontIcon(PlayMode.MANUAL_PLAY.getIconCode()));

        updateTitleText(titledPane, keySetNumber);
        // Any key change in the configuration refreshes the title, not only a change in this set.
        keyCodesConfig.addListener(observable -> updateTitleText(titledPane, keySetNumber));
        titledPane.setContent(grid);
        GridPane.setHgrow(titledPane, Priority.ALWAYS);
        GridPane.setVgrow(titledPane, Priority.ALWAYS);
        return titledPane;
    }

    /**
     * Mise à jour du titre du panel configurant les touches d'un jeu manuel.
     * Ce titre affiche les touches de ce jeu.
     * @param titledPane Le panel pour lequel on met à jour le titre
     * @param keySetNumber Indice du jeu de touches concerné
     */
    private void updateTitleText(TitledPane titledPane, int keySetNumber) {
        titledPane.setText(KeyPlaceController.getKeysText(keyCodesConfig, keySetNumber));
    }

    Parent getView() {
        return view;
    }
}
