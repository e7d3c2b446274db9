/*
 * A splash stage shown while the application loads. It displays the about image with a green
 * progress bar underneath, and grows the bar as progress notifications arrive. The stage is hidden
 * once progress reaches 1. start() must run before any notification arrives, because it records
 * the stage that is later hidden.
 */
package fr.mibevan.patrice.lab.ui;

import java.util.Objects;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Preloader.
 */
public class LabPreloader extends Preloader {
    private static final String ABOUT_RESOURCE_NAME = "image/about.png";
    private static final String ICON_RESOURCE_NAME = "image/icon.png";
    /**
     * The bar starts 0 wide and 16 high, and only its width changes afterwards.
     */
    private final Rectangle progressRectangle = new Rectangle(0, 16);
    private Stage preloaderStage;

    @Override
    public void start(Stage primaryStage) throws Exception {
        preloaderStage = primaryStage;
        BorderPane pane = new BorderPane();
        // The resource name is relative, so it is resolved against this class's package. If the
        // resource is missing, requireNonNull throws instead of passing null to Image.
        pane.setCenter(new ImageView(new Image(Objects.requireNonNull(LabPreloader.class.getResource(ABOUT_RESOURCE_NAME)).toString())));
        pane.setBottom(progressRectangle);
        progressRectangle.setStyle("-fx-fill: green; -fx-stroke: white;");
        primaryStage.setScene(new Scene(pane));
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.getIcons().add(new Image(Objects.requireNonNull(LabPreloader.class.getResource(ICON_RESOURCE_NAME)).toString()));
        primaryStage.show();
    }

    @Override
    public void handleApplicationNotification(PreloaderNotification notif) {
        // Notifications of any other type are ignored.
        if (notif instanceof ProgressNotification progressNotif) {
            double progress = progressNotif.getProgress();
            // Progress is scaled onto 350 pixels, for example 0.4 gives a 140 px bar.
            progressRectangle.setWidth(progress * 350.0);
            if (progress >= 1.0) {
                preloaderStage.hide();
            }
        }
    }
}
