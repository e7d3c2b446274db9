package fr.mibevan.patrice.savolo.ui;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * The About View, that will be displayed inside a {@link Dialog}.
 */
class AboutController {
    /**
     * Resolved by Class.getResource relative to this class's package, so the icon must sit in a
     * data folder beside it.
     */
    private static final String ABOUT_RESOURCE_NAME = "data/icon.png";
    /**
     * Formatted once, when the class is initialized, by filling each localized pattern with values
     * from the fixed resources.
     */
    private static final List<String> ABOUT_LINES = List.of(
            MessageFormat.format(Resources.I18N.getString("about.version.format"),
                    Resources.FIXED.getString("app.version"),
                    Resources.FIXED.getString("app.timestamp")),
            MessageFormat.format(Resources.I18N.getString("about.copyright.format"),
                    Resources.FIXED.getString("app.copyright")),
            MessageFormat.format(Resources.I18N.getString("about.site.format"),
                    Resources.FIXED.getString("app.site")));

    private final Dialog<Void> view;

    /**
     * Show the About dialog and wait until it is closed.
     *
     * @param owner the parent window
     */
    static void showAndWait(Window owner) {
        AboutController controller = new AboutController(owner);
        controller.getView().showAndWait();
    }

    /**
     * Constructor.
     *
     * @param owner the parent window
     */
    private AboutController(Window owner) {

        view = new Dialog<>();
        view.setTitle(Resources.I18N.getString("about.title"));
        view.initOwner(owner);
        // Window-modal blocks input to the owner window only while the dialog is open.
        view.initModality(Modality.WINDOW_MODAL);
        // The CLOSE button is the dialog's way out; without a cancel-type button a JavaFX Dialog
        // cannot be closed from its window controls.
        view.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        view.getDialogPane().getStyleClass().add("about");

        var dialogPane = new BorderPane();
        view.getDialogPane().setContent(dialogPane);

        var vbox = new VBox();
        vbox.getStyleClass().add("center");
        vbox.getChildren().add(new ImageView(
                Objects.requireNonNull(AboutController.class.getResource(ABOUT_RESOURCE_NAME)).toString()));
        for (String line : ABOUT_LINES) {
            vbox.getChildren().add(new Label(line));
        }
        dialogPane.setCenter(vbox);
    }

    /**
     * The view
     *
     * @return the Dialog
     */
    Dialog<Void> getView() {
        return view;
    }

}
