/*
 * Bundles the application-wide objects the UI parts share: the paths, image manager, preferences
 * and config are fixed at construction, and only the primary stage is set later.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.Config;

import java.nio.file.Path;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * UI context container.
 * Provides context objects to all the parts of the application.
 */
class Context {
    private final Application application;
    private final Path configPath;
    private final Path cachePath;
    private final Path jarPath;
    private final ImageManager imageManager;
    private final Preferences prefs;
    private final Config config;

    /**
     * The only mutable field: getPrimaryStage returns null until setPrimaryStage has been called.
     */
    private Stage primaryStage;

    /**
     * The given references are stored as they are, without null checks, and the getters return
     * those same instances.
     */
    Context(Application application, Path configPath, Path cachePath, Path jarPath, ImageManager imageManager,
        Preferences prefs, Config config) {

        this.application = application;
        this.configPath = configPath;
        this.cachePath = cachePath;
        this.jarPath = jarPath;
        this.imageManager = imageManager;
        this.prefs = prefs;
        this.config = config;
    }

    Application getApplication() {
        return application;
    }

    Stage getPrimaryStage() {
        return primaryStage;
    }

    void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    Path getConfigPath() {
        return configPath;
    }

    Path getCachePath() {
        return cachePath;
    }

    Path getJarPath() {
        return jarPath;
    }

    ImageManager getImageManager() {
        return imageManager;
    }

    Preferences getPrefs() {
        return prefs;
    }

    Config getConfig() {
        return config;
    }
}
