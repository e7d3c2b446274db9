/*
 * Shows a window-modal About dialog owned by the primary stage, holding an image and three text
 * lines built from localized format strings filled with fixed application values. showAndWait
 * creates a fresh controller, whose constructor assembles the view, then blocks until the user
 * closes the dialog.
 */
package fr.mibevan.patrice.lab.ui;

import static fr.mibevan.patrice.lab.ui.Resources.FIXED;
import static fr.mibevan.patrice.lab.ui.Resources.I18N;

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

/**
 * About dialog box.
 */
class AboutController {
    private static final String ABOUT_RESOURCE_NAME = "image/about.png";
    private static final List<String> ABOUT_LINES =
            List.of(
                    MessageFormat.format(I18N.getString("about.version.format"),
                            FIXED.getString("app.version"),
                            FIXED.getString("app.timestamp")),
                    MessageFormat.format(I18N.getString("about.copyright.format"),
                            FIXED.getString("app.copyright")),
                    MessageFormat.format(I18N.getString("about.site.format"),
                            FIXED.getString("app.site")));
    private final Context context;
    private final Dialog<Void> dialog = new Dialog<>();

    /**
     * Show the dialog and wait for the user.
     * @param context View context.
     */
    static void showAndWait(Context context) {
        var controller = new AboutController(context);
        controller.getView().showAndWait();
    }

    private AboutController(Context context) {
        this.context = context;
        createView();
    }

    private void createView() {
        dialog.setTitle(I18N.getString("about.title"));
        // Owner and modality must be set before the dialog is first shown. WINDOW_MODAL blocks
        // input only to the owner window, not the whole application.
        dialog.initOwner(context.getPrimaryStage());
        dialog.initModality(Modality.WINDOW_MODAL);
        // Without a button type the dialog pane would offer no button to dismiss it.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().getStyleClass().add("about");

        BorderPane dialogPane = new BorderPane();
        dialog.getDialogPane().setContent(dialogPane);

        VBox vbox = new VBox();
        vbox.getStyleClass().add("center");
        vbox.getChildren().add(
                new ImageView(Objects.requireNonNull(AboutController.class.getResource(ABOUT_RESOURCE_NAME)).toString()));
        for (String line : ABOUT_LINES) {
            vbox.getChildren().add(new Label(line));
        }
        dialogPane.setCenter(vbox);
    }

    /**
     * Return the UI component.
     * @return UI component.
     */
    Dialog<Void> getView() {
        return dialog;
    }
}
