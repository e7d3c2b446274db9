package fr.mibevan.patrice.lab.config;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.input.KeyCode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An observable list of keys' specifications, used for manual play.
 * <p/>
 * Group of 4 sets of keys, each set with one key per {@link Direction}.
 * <p/>
 * Determines each {@link KeyCode} of the set: set number and direction.
 * <p/>
 * Provides also the invalidity properties for duplicate keys.<br/>
 */
public class KeyCodesConfig implements Observable
{
    private static final Logger LOGGER = LogManager.getLogger(KeyCodesConfig.class);
    /**
     * One entry per key, grouped set by set; the order matches the text parsed and produced by
     * toString.
     */
    private final List<SimpleObjectProperty<KeyCode>> keyCodeProperties;
    private final SimpleListProperty<Boolean> unitaryInvalidListProperty =
            new SimpleListProperty<>(FXCollections.observableArrayList());
    private final ReadOnlyBooleanWrapper globalInvalidProperty = new ReadOnlyBooleanWrapper();
    private final List<InvalidationListener> invalidationListeners = new ArrayList<>();

    /**
     * Factory method.
     * @param text a {@code String} representation of the {@link KeyCodesConfig} to build.
     * @param defaultValue a {@code String} representation of a default {@link KeyCodesConfig}.
     * @return a new {@link KeyCodesConfig}.
     */
    public static KeyCodesConfig fromString(final String text, final String defaultValue)
    {
        // Any IllegalArgumentException (wrong count, unknown key name or duplicate key) falls back
        // to defaultValue. An invalid defaultValue throws out of this method.
        try
        {
            return new KeyCodesConfig(text);
        }
        catch (IllegalArgumentException exc)
        {
            LOGGER.warn("Invalid KeyCodesConfig value '{}' : {}", text, exc.getMessage());
            return new KeyCodesConfig(defaultValue);
        }
    }

    private KeyCodesConfig(final String keyCodesString)
    {
        int expectedCount = PlayCommand.KEY_SET_COUNT * Direction.DIRECTIONS.size();
        // Splits on single spaces only; doubled or leading spaces yield empty tokens that fail the
        // count or the key lookup.
        String[] keyArr = keyCodesString.split(" ");
        if (keyArr.length != expectedCount)
        {
            throw new IllegalArgumentException("Invalid KeyCode count : found " + keyArr.length +
                    ", expected " + expectedCount);
        }
        keyCodeProperties = Arrays.stream(keyArr)
                .map(keyName -> new SimpleObjectProperty<>(KeyCode.valueOf(keyName)))
                .toList();
        initInvalidityProperties();
        // Duplicates are refused only here; later edits through the properties are flagged, not
        // refused.
        if (globalInvalidProperty.get())
            throw new IllegalArgumentException("Duplicate KeyCode");
    }

    /** Clone constructor. */
    public KeyCodesConfig(final KeyCodesConfig source)
    {
        // Copies the key values into new properties; the source's listeners are not carried over.
        keyCodeProperties = source.keyCodeProperties.stream()
                .map(p -> new SimpleObjectProperty<>(p.getValue()))
                .toList();
        initInvalidityProperties();
    }

    /**
     * Initializes properties related to the validity of the directions keys.
     */
    private void initInvalidityProperties()
    {
        for (SimpleObjectProperty<KeyCode> p : keyCodeProperties)
        {
            // Gives each key a slot before the first refresh writes it by index.
            unitaryInvalidListProperty.add(false);
            // Any key change recomputes every flag, since it can create or clear a duplicate
            // elsewhere.
            p.addListener(observable -> refreshInvalidityProperties());
        }
        refreshInvalidityProperties();
    }

    /**
     * Computes validities for each individual field and for the global list, duplicate keys being invalid.
     * <p/>
     * Propagates the invalidate events.
     */
    private void refreshInvalidityProperties()
    {
        boolean globalInvalid = false;
        for (int i = 0; i < keyCodeProperties.size(); ++i)
        {
            boolean unitaryInvalid = isInvalid(keyCodeProperties.get(i).getValue());
            unitaryInvalidListProperty.set(i, unitaryInvalid);
            globalInvalid |= unitaryInvalid;    // NB: not shortcut ||
        }
        globalInvalidProperty.set(globalInvalid);
        // propagate event
        for (InvalidationListener listener : invalidationListeners)
        {
            // Listeners run after all flags are updated, on every key change, even when validity
            // is unchanged.
            listener.invalidated(this);
        }
    }

    /**
     * Checks duplicates, but not the content itself.
     */
    private boolean isInvalid(final KeyCode keyCode)
    {
        // duplicates are invalid
        return keyCodeProperties.stream().filter(kc -> kc.getValue() == keyCode).count() > 1;
    }

    public ReadOnlyBooleanProperty globalInvalidProperty()
    {
        return globalInvalidProperty.getReadOnlyProperty();
    }

    /**
     * Computes the index of the {@link KeyCode} for a given keyboard's set
     * and a given direction.
     */
    private static int getIndex(final int keySetNumber, final Direction dir)
    {
        // Example: with four directions, set 2 and ordinal 1 give index 9.
        return keySetNumber * Direction.DIRECTIONS.size() + dir.ordinal();
    }

    /**
     * Accesses the {@link KeyCode} property corresponding
     * to a given keyboard's set and a given direction.
     */
    public ObjectProperty<KeyCode> keyCodeProperty(final int keySetNumber, final Direction dir)
    {
        // A keySetNumber outside the sets makes the list lookup throw IndexOutOfBoundsException.
        return keyCodeProperties.get(getIndex(keySetNumber, dir));
    }

    public ObjectBinding<Boolean> unitaryInvalidBinding(final int keySetNumber, final Direction dir)
    {
        return unitaryInvalidListProperty.valueAt(getIndex(keySetNumber, dir));
    }

    /** Accesses a {@link Direction}, given its keyboard's set and its {@link KeyCode}. */
    public Optional<Direction> findDirection(final int keySetNumber, final KeyCode keyCode)
    {
        // Empty when the key belongs to no direction of that set.
        return Direction.DIRECTIONS.stream()
                .filter(dir -> keyCodeProperty(keySetNumber, dir).getValue() == keyCode)
                .findFirst();
    }

    @Override
    public String toString()
    {
        // Produces the space-separated enum names the constructor parses, so the text can be fed
        // back to fromString while no key is duplicated.
        return keyCodeProperties.stream()
                .map(p -> p.getValue().toString()).collect(Collectors.joining(" "));
    }

    @Override
    public void addListener(final InvalidationListener listener)
    {
        invalidationListeners.add(listener);
    }

    @Override
    public void removeListener(final InvalidationListener listener)
    {
        invalidationListeners.remove(listener);
    }
}
