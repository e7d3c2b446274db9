/*
 * Drives the JavaFX lifecycle of the application. init sets up logging under the application
 * folders, then builds the shared Context and the main pane controller. start puts that
 * controller's view into the titled primary stage and tells the preloader that loading is done,
 * and stop saves the stores. The logger, context and controller stay null until init runs, so
 * start and stop depend on it.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.toolkit.AppDirs;
import fr.mibevan.patrice.toolkit.LoggerSetup;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class SavoloApplication extends Application {

  /**
   * Captured when the class is initialized; passed to Context as the startup time and used to
   * report how long the window took to appear.
   */
  private static final long STARTUP_TIME = System.currentTimeMillis();

  private @Nullable Logger logger = null;

  private @Nullable Context context = null;
  private @Nullable MainPaneController controller = null;

  public static void main(final String[] args) {
    launch(SavoloApplication.class, args);
  }// main

  @Override
  public void init() {
    final AppDirs appDirs = AppDirs.forApp("Sample Vendor", "Savolo");
    // Logging is configured from the application folders before this class obtains its logger.
    LoggerSetup.configure(appDirs, "log4j.configurationFile", "log4j2.xml");
    logger = LogManager.getLogger(SavoloApplication.class);
    logger.info("Cache folder is {}", appDirs.getCacheDir());
    logger.info("Config folder is {}", appDirs.getConfigDir());
    logger.info("Jar folder is {}", appDirs.getJarDir());
    try {
      // A failure to write the sample configuration is only logged and does not stop startup.
      LoggerSetup.createSampleConfigFile(appDirs, SavoloApplication.class.getModule(), "log4j2.xml");
    } catch (final IOException exc) {
      logger.error("Couldn't create a sample logger configuration file", exc);
    }
    context = new Context(this, STARTUP_TIME, Paths.get(appDirs.getConfigDir()), Paths.get(appDirs.getCacheDir()), Paths.get(appDirs.getJarDir()));
    controller = new MainPaneController(context);
    logger.trace("exiting init");
  } // init

  @Override
  public void start(final Stage thePrimaryStage) {
    Objects.requireNonNull(logger).trace("entering start");
    try {
      thePrimaryStage.setTitle(MessageFormat.format(Resources.I18N.getString("main-pane.title.format"), Resources.FIXED.getString("app.version")));
      thePrimaryStage.getIcons().add(new Image(Objects.requireNonNull(SavoloApplication.class.getResource("data/icon.png")).toString()));
      final Scene scene = new Scene(Objects.requireNonNull(controller).getView());
      scene.getStylesheets().add(Objects.requireNonNull(SavoloApplication.class.getResource("data/fxstyle.css")).toExternalForm());
      thePrimaryStage.setScene(scene);
      thePrimaryStage.show();
    } finally {
      // Sent even if building the scene throws, so the preloader's splash is hidden either way.
      notifyPreloader(new Preloader.ProgressNotification(1));
    }
    logger.info("application is shown after {} ms", (System.currentTimeMillis() - STARTUP_TIME));
    logger.trace("exiting start");
  }// start

  @Override
  public void stop() {
    Objects.requireNonNull(logger).trace("entering stop");
    // Persists the stores on exit; a NullPointerException here means init never built the context.
    Objects.requireNonNull(context).getStores().save();
    logger.trace("exiting stop");
  }// stop

}
