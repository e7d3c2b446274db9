/*
 * Shows a window-modal dialog that hosts a practice's own configuration view above OK and Cancel
 * buttons. The static showAndWait builds the controller and blocks until the dialog closes. The
 * constructor derives a ThemaPractice from the practice and the Context stores, wraps it with the
 * Context in a SmartEnvironment, and hands that environment and the dialog's OK button to the
 * practice's createConfigController.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.biz.SmartEnvironment;
import fr.mibevan.patrice.savolo.biz.ThemaPractice;
import fr.mibevan.patrice.savolo.spi.Practice;

import java.text.MessageFormat;
import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The config controller.
 */
class ConfigController {

    private static final Logger LOGGER = LogManager.getLogger(ConfigController.class);
    private final Dialog<Void> view;

    /**
     * Blocks in a nested event loop until the dialog closes; the trace logs bracket that wait.
     */
    static void showAndWait(Window owner, Context context, Practice practice) {
        LOGGER.trace("entering showAndWait");
        ConfigController controller = new ConfigController(owner, context, practice);
        controller.getView().showAndWait();
        LOGGER.trace("exiting showAndWait");
    }

    /**
     * Constructor.
     *
     * @param owner    the parent window
     * @param context  the Context
     * @param practice the practice
     */
    private ConfigController(Window owner, Context context, Practice practice) {
        LOGGER.trace("entering ConfigController");
        view = new Dialog<>();

        view.initOwner(owner);
        view.initModality(Modality.WINDOW_MODAL);
        view.getDialogPane().getStylesheets().add(
                Objects.requireNonNull(getClass().getResource("data/fxstyle.css")).toExternalForm());
        view.setTitle(MessageFormat.format(Resources.I18N.getString("config-dialog.title.format"), practice.toString()));
        // A null header leaves only the title and content, with no header area.
        view.setHeaderText(null);

        view.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The OK button can only be looked up after the button types are set, because the pane
        // creates it then; it is passed on so the practice's config view can act on it.
        var okButton = (Button) view.getDialogPane().lookupButton(ButtonType.OK);

        var contentPane = new BorderPane();
        contentPane.getStyleClass().addAll("config-content");
        view.getDialogPane().setContent(contentPane);
        var themaPractice = ThemaPractice.create(practice, context.getStores());
        // This SmartEnvironment is the Environment the practice's config view receives, built from
        // the Context and this practice's ThemaPractice.
        var environment = new SmartEnvironment(context, themaPractice);
        var cc = practice.createConfigController(environment, okButton);
        contentPane.setCenter(cc.getView());
        LOGGER.trace("exiting ConfigController");
    }

    private Dialog<Void> getView() {
        return view;
    }
}
