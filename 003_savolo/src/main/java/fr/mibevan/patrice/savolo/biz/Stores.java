/*
 * Groups the string, config and result stores of one configuration directory, each kept in its own
 * file there, and forwards calls to them. Strings are interned as integer ids so that results and
 * configs refer to themes, practices, rules and solutions by number. save writes all three stores
 * to disk.
 */
package fr.mibevan.patrice.savolo.biz;

import java.nio.file.Path;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Stores {

    private static final Logger LOGGER = LogManager.getLogger(Stores.class);

    private static final String STRINGS_FILENAME = "strings.data";
    private static final String CONFIGS_FILENAME = "configs.data";
    private static final String RESULTS_FILENAME = "results.data";

    private final StringStore stringStore;
    private final ConfigStore configStore;
    private final ResultStore resultStore;

    public Stores(Path configPath) {
        LOGGER.trace("Entering Stores {}", configPath);
        stringStore = new StringStore(configPath.resolve(STRINGS_FILENAME));
        configStore = new ConfigStore(configPath.resolve(CONFIGS_FILENAME));
        resultStore = new ResultStore(configPath.resolve(RESULTS_FILENAME));
        LOGGER.trace("Exiting Stores");
    }

    /**
     * Returns the existing id of an equal string, or appends it and returns the new id; strings
     * longer than the store's limit are truncated first, so two long texts sharing that prefix get
     * the same id.
     */
    public int getId(String text) {
        return stringStore.put(text);
    }

    public String getString(int id) {
        return stringStore.get(id);
    }

    public Stream<Result> getResultStream() {
        return resultStore.stream();
    }

    public void addResult(Result result) {
        resultStore.add(result);
    }

    public void setPracticeConfig(ThemaPractice themaPractice, byte[] config) {
        configStore.setPracticeConfig(themaPractice, config);
    }

    public byte[] getPracticeConfig(ThemaPractice themaPractice) {
        return configStore.getPracticeConfig(themaPractice);
    }

    public BooleanProperty soundEnabledProperty() {
        return configStore.soundEnabledProperty();
    }

    /**
     * Strings are written before results, which refer to string ids.
     */
    public void save() {
        LOGGER.trace("Entering save");
        stringStore.save();
        resultStore.save();
        configStore.save();
        LOGGER.trace("Exiting save");
    }
}
