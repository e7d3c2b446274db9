/*
 * Splash screen shown while the application starts: an undecorated window holding a large styled
 * label. It is hidden by the first notification the application sends, which SavoloApplication
 * sends with full progress at the end of its start.
 */
package fr.mibevan.patrice.savolo.ui;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.jspecify.annotations.Nullable;

public class SavoloPreloader extends Preloader {

  private @Nullable Stage preloaderStage;

  @Override
  public void start(final Stage primaryStage) {
    this.preloaderStage = primaryStage;

    final Label label = new Label("Savolo");
    label.setStyle("-fx-font-size: 80; -fx-font-weight: bold; -fx-padding: 50; -fx-background-color: #00CCFF;");

    primaryStage.setScene(new Scene(label));
    primaryStage.initStyle(StageStyle.UNDECORATED);
    primaryStage.show();
  }// start

  @Override
  public void handleApplicationNotification(final PreloaderNotification notif) {
    // Any notification type hides the splash; the null check covers a notification that arrives
    // before start has stored the stage.
    if (preloaderStage != null) {
      preloaderStage.hide();
    }
  }// handleApplicationNotification


}
