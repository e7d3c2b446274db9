package fr.mibevan.patrice.lab.config;

import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.ReadOnlyLongWrapper;

/**
 * Global configuration.
 */
public final class Config {

    /** Node for core config. */
    private static final String NODE_CORE = "core";
    /** Node for actors config. */
    private static final String NODE_ACTORS = "actors";

    /** Core configuration. */
    private final CoreConfig coreConfig;

    /** Actors configuration. */
    private final ActorsConfig actorsConfig;

    /**
     * Configuration change time, updated on each load and save.
     */
    private final ReadOnlyLongWrapper changeTimeProperty = new ReadOnlyLongWrapper(System.currentTimeMillis());

    /**
     * Cstr from preferences.
     *
     * @param prefs configuration node
     */
    public Config(Preferences prefs) {
        // Each sub-config lives in its own child node. These names must match load and save, or
        // saved values are not found again.
        coreConfig = new CoreConfig(prefs.node(NODE_CORE));
        actorsConfig = new ActorsConfig(prefs.node(NODE_ACTORS));
    }

    /**
     * Load preferences.
     *
     * @param prefs configuration node
     */
    public void load(Preferences prefs) {
        coreConfig.load(prefs.node(NODE_CORE));
        actorsConfig.load(prefs.node(NODE_ACTORS));
        // The timestamp changes only after both sub-configs are loaded, so listeners see fully
        // loaded values.
        changeTimeProperty.set(System.currentTimeMillis());
    }

    /**
     * Save preferences.
     *
     * @param prefs configuration node
     */
    public void save(Preferences prefs) {
        // Unlike load, the timestamp changes before writing, so listeners run before the values
        // reach the preferences.
        changeTimeProperty.set(System.currentTimeMillis());
        coreConfig.save(prefs.node(NODE_CORE));
        actorsConfig.save(prefs.node(NODE_ACTORS));
    }

    /**
     * @return core configuration
     */
    public CoreConfig getCoreConfig() {
        return coreConfig;
    }

    /**
     * @return actors configuration
     */
    public ActorsConfig getActorsConfig() {
        return actorsConfig;
    }

    /**
     * @return config change time property
     */
    public ReadOnlyLongProperty changeTimeProperty() {
        // The read-only view leaves load and save as the only ways to change it.
        return changeTimeProperty.getReadOnlyProperty();
    }

    /**
     * Constrain the given value between min and max values.
     *
     * @param val given value
     * @param min given min value
     * @param max given max value
     *
     * @return min > val ? min : min(val, max)
     */
    public static int constrain(final int val, final int min, final int max) {
        // This assumes min <= max. For example, constrain(15, 0, 10) = 10 and constrain(-3, 0, 10)
        // = 0.
        return (val < min) ? min : Math.min(val, max);
    }

    /**
     * Constrain the given value between min and max values.
     *
     * @param val given value
     * @param min given min value
     * @param max given max value
     *
     * @return min > val ? min : min(val, max)
     */
    public static float constrain(final float val, final float min, final float max) {
        // A NaN value passes through unchanged, because both the comparison and Math.min keep NaN.
        return (val < min) ? min : Math.min(val, max);
    }

}
