/*
 * Runs the JavaFX lifecycle while reporting progress to a preloader: 0.45 in the constructor, 0.85
 * once logging is configured, 0.95 at the end of init, and 1.0 when start finishes. init sets up
 * logging, builds the image store under the config folder's "images" directory, its ImageManager,
 * the preferences and Config, and bundles them into a Context. start then builds the main pane
 * from that Context and shows the window. The logger stays null until init runs.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.Config;
import fr.mibevan.patrice.toolkit.AppDirs;
import fr.mibevan.patrice.toolkit.LoggerSetup;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;

import javafx.application.Application;
import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JavaFX application, reporting its startup progress to a preloader.
 */
public class LabApplication extends Application {

	/**
	 * Captured when the class loads, so the duration logged at the end of start covers the whole
	 * startup.
	 */
	private static final long STARTUP_TIME = System.currentTimeMillis();

	private static final String ICON_IMAGE_NAME = "icon.png";

	private Logger logger = null;

	private Context context = null;

	public LabApplication() {
		notifyPreloader(new Preloader.ProgressNotification(0.45d));
	}

	public void init() {
		var appDirs = AppDirs.forApp("Sample Vendor", "Labyrinthe");
		// Logging is configured here before the logger is obtained on the next line, so the logger
		// uses that configuration.
		LoggerSetup.configure(appDirs, "log4j.configurationFile", "log4j2.xml");
		logger = LogManager.getLogger(LabApplication.class);
		notifyPreloader(new Preloader.ProgressNotification(0.85d));
		logger.info("Cache folder is {}", appDirs.getCacheDir());
		logger.info("Config folder is {}", appDirs.getConfigDir());
		logger.info("Jar folder is {}", appDirs.getJarDir());
		try {
			LoggerSetup.createSampleConfigFile(appDirs, getClass().getModule(), "log4j2.xml");
		} catch (IOException exc) {
			logger.error("Couldn't create a sample logger configuration file", exc);
		}

		// ImageStore creates this folder when it is first accessed.
		var imageStore = new ImageStore(Paths.get(appDirs.getConfigDir(), "images"));
		var imageManager = new ImageManager(imageStore);

		var prefs = PrefsSaves.getCurrentPreferences();
		var config = new Config(prefs);

		context = new Context(this, Paths.get(appDirs.getConfigDir()), Paths.get(appDirs.getCacheDir()),
				Paths.get(appDirs.getJarDir()), imageManager, prefs, config);
		notifyPreloader(new Preloader.ProgressNotification(0.95d));
		logger.trace("exiting init");
	}

	public void start(Stage thePrimaryStage) {
		logger.trace("entering start");
		try {
			context.setPrimaryStage(thePrimaryStage);

			var controller = new MainPaneController(context);
			var scene = new Scene(controller.getView());
			scene.getStylesheets().add("fxstyle.css");

			thePrimaryStage.setTitle(MessageFormat.format(Resources.I18N.getString("lab.title.format"),
					Resources.FIXED.getString("app.version")));
			thePrimaryStage.setScene(scene);
			// Resolved through ImageManager, which checks the "image/icon.png" resource before the
			// image store.
			thePrimaryStage.getIcons().add(context.getImageManager().getImage32(ICON_IMAGE_NAME));

			thePrimaryStage.show();
		} finally {
			// The preloader receives its final progress even if building the window throws.
			notifyPreloader(new Preloader.ProgressNotification(1.0d));
		}
		logger.info("application is shown after {} ms", (System.currentTimeMillis() - STARTUP_TIME));
		logger.trace("exiting start");
	}

	public void stop() {
		logger.trace("entering stop");
		logger.trace("exiting stop");
	}
}
