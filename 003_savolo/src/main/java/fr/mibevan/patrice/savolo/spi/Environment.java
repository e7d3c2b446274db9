package fr.mibevan.patrice.savolo.spi;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.media.Media;

/**
 * The interface giving access to a few services.
 */
public interface Environment {

    /**
     * Retrieve a {@code byte[]} containing non UI
     * config data at the last session data saving.
     *
     * @return the byte array
     */
    byte[] loadConfig();

    /**
     * Save non UI config data that will allow to
     * recreate the application at the same state.
     *
     * @param config the byte array
     */
    void saveConfig(byte[] config);

    /**
     * Play a sound.
     *
     * @param sound the Media
     */
    void playSound(Media sound);

    /**
     * Return a {@link ReadOnlyBooleanProperty} that giving information
     * on the sound playing state.
     *
     * @return the ReadOnlyBooleanProperty
     */
    ReadOnlyBooleanProperty soundPlayingProperty();

}
