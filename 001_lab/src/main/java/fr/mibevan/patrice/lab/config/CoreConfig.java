package fr.mibevan.patrice.lab.config;

import java.util.Arrays;
import java.util.prefs.Preferences;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration of the actors and gadgets, persisted in {@link Preferences}.
 */
public final class CoreConfig
{
    private static final Logger LOGGER = LogManager.getLogger(CoreConfig.class);

    // actor size
    private static final String PROP_ACTOR_SIZE = "actorSize";
    private static final int DEF_ACTOR_SIZE = 32;
    public static final int MIN_ACTOR_SIZE = 1;
    public static final int MAX_ACTOR_SIZE = 64;
    private final IntegerProperty actorSizeProperty;

    // moving difficulty (percent)
    private static final String PROP_MOVING_DIFF = "movingDifficulty";
    private static final int DEF_MOVING_DIFF = 20;
    public static final int MIN_MOVING_DIFF = 0;
    public static final int MAX_MOVING_DIFF = 100;
    private final IntegerProperty movingDifficultyProperty;

    // gadget frequency (percent)
    private static final String PROP_GADGET_FREQ = "gadgetFrequency";
    private static final int DEF_GADGET_FREQ = 30;
    public static final int MIN_GADGET_FREQ = 0;
    public static final int MAX_GADGET_FREQ = 100;
    private final IntegerProperty gadgetFrequencyProperty;

    // boxing gadget behavior (percent)
    private static final String PROP_BOXED_GADGET = "boxedGadget";
    private static final int DEF_BOXED_GADGET = 50;
    public static final int MIN_BOXED_GADGET = 0;
    public static final int MAX_BOXED_GADGET = 100;
    private final IntegerProperty boxedGadgetProperty;

    // gadget proportions
    private static final String PROP_GADGET_PROPORTIONS = "gadgetProportions";
    /**
     * One byte per gadget kind; this array's length fixes how many proportions are accepted.
     * Normalized, these defaults are 0.2, 0.4, 0.05, 0.2 and 0.15.
     */
    private static final byte[] DEF_GADGET_PROPORTIONS = new byte[]{ 20, 40, 5, 20, 15 };
    private double[] gadgetProportions;


    /**
     * Integer values are stored as given, without range constraint. Only the proportions are
     * normalized, and they fall back to the defaults when invalid.
     */
    public CoreConfig(int actorSize, int movingDifficulty, int gadgetFrequency,
            int boxedGadget, double[] gadgetProportions)
    {
        actorSizeProperty = new SimpleIntegerProperty(actorSize);
        movingDifficultyProperty = new SimpleIntegerProperty(movingDifficulty);
        gadgetFrequencyProperty = new SimpleIntegerProperty(gadgetFrequency);
        boxedGadgetProperty = new SimpleIntegerProperty(boxedGadget);
        this.gadgetProportions = ProportionsConverter.normalize(gadgetProportions, DEF_GADGET_PROPORTIONS);
    }

    /**
     * Missing keys take their defaults and integers are constrained to their MIN/MAX range.
     * Invalid stored proportions are replaced by the defaults.
     */
    public CoreConfig(Preferences prefs)
    {
        actorSizeProperty = new SimpleIntegerProperty(Config.constrain(
                prefs.getInt(PROP_ACTOR_SIZE, DEF_ACTOR_SIZE),
                MIN_ACTOR_SIZE, MAX_ACTOR_SIZE));
        movingDifficultyProperty = new SimpleIntegerProperty(Config.constrain(
                prefs.getInt(PROP_MOVING_DIFF, DEF_MOVING_DIFF),
                MIN_MOVING_DIFF, MAX_MOVING_DIFF));
        gadgetFrequencyProperty = new SimpleIntegerProperty(Config.constrain(
                prefs.getInt(PROP_GADGET_FREQ, DEF_GADGET_FREQ),
                MIN_GADGET_FREQ, MAX_GADGET_FREQ));
        boxedGadgetProperty = new SimpleIntegerProperty(Config.constrain(
                prefs.getInt(PROP_BOXED_GADGET, DEF_BOXED_GADGET),
                MIN_BOXED_GADGET, MAX_BOXED_GADGET));
        gadgetProportions = ProportionsConverter.fromBytes(
                prefs.getByteArray(PROP_GADGET_PROPORTIONS,
                        DEF_GADGET_PROPORTIONS), DEF_GADGET_PROPORTIONS);
    }

    /**
     * Loads the properties from {@link Preferences}.
     * <p/>
     * If a property is missing, the default value is used.
     * Integer values are constrained to their allowed range.
     * @param prefs the object managing the user preferences
     */
    public void load(final Preferences prefs)
    {
        setActorSize(Config.constrain(prefs.getInt(PROP_ACTOR_SIZE, DEF_ACTOR_SIZE),
                MIN_ACTOR_SIZE, MAX_ACTOR_SIZE));
        setMovingDifficulty(Config.constrain(prefs.getInt(PROP_MOVING_DIFF, DEF_MOVING_DIFF),
                MIN_MOVING_DIFF, MAX_MOVING_DIFF));
        setGadgetFrequency(Config.constrain(prefs.getInt(PROP_GADGET_FREQ, DEF_GADGET_FREQ),
                MIN_GADGET_FREQ, MAX_GADGET_FREQ));
        setBoxedGadget(Config.constrain(prefs.getInt(PROP_BOXED_GADGET, DEF_BOXED_GADGET),
                MIN_BOXED_GADGET, MAX_BOXED_GADGET));
        // A missing key resets that value to its default rather than keeping the current one.
        setGadgetProportions(ProportionsConverter.fromBytes(prefs.getByteArray(PROP_GADGET_PROPORTIONS,
                DEF_GADGET_PROPORTIONS), DEF_GADGET_PROPORTIONS));
    }

    /**
     * Saves the current properties into {@link Preferences}.
     * @param prefs the object managing the user preferences
     */
    public void save(final Preferences prefs)
    {
        prefs.putInt(PROP_ACTOR_SIZE, actorSizeProperty.get());
        prefs.putInt(PROP_MOVING_DIFF, movingDifficultyProperty.get());
        prefs.putInt(PROP_GADGET_FREQ, gadgetFrequencyProperty.get());
        prefs.putInt(PROP_BOXED_GADGET, boxedGadgetProperty.get());
        // The proportions are stored scaled so the largest becomes 255. Loading normalizes them
        // again, so only their ratios matter, up to rounding.
        prefs.putByteArray(PROP_GADGET_PROPORTIONS, ProportionsConverter.toBytes(gadgetProportions));
    }

    public int getActorSize()
    {
        return actorSizeProperty.get();
    }

    /**
     * Stores the value as given; only reading from Preferences constrains it.
     */
    public void setActorSize(int actorSize)
    {
        actorSizeProperty.set(actorSize);
    }

    public int getMovingDifficulty()
    {
        return movingDifficultyProperty.get();
    }

    public void setMovingDifficulty(int movingDifficulty)
    {
        movingDifficultyProperty.set(movingDifficulty);
    }

    public int getGadgetFrequency()
    {
        return gadgetFrequencyProperty.get();
    }

    public void setGadgetFrequency(int gadgetFrequency)
    {
        gadgetFrequencyProperty.set(gadgetFrequency);
    }

    public int getBoxedGadget()
    {
        return boxedGadgetProperty.get();
    }

    public void setBoxedGadget(int boxedGadget)
    {
        boxedGadgetProperty.set(boxedGadget);
    }

    public double[] getGadgetProportions()
    {
        // Returns a copy, so callers cannot alter the stored proportions.
        return Arrays.copyOf(gadgetProportions, gadgetProportions.length);
    }

    public void setGadgetProportions(double[] gadgetProportions)
    {
        // The stored array is always a freshly normalized one, never the caller's array.
        this.gadgetProportions = ProportionsConverter.normalize(gadgetProportions, DEF_GADGET_PROPORTIONS);
    }


    /**
     * Converts and normalizes the representations of the gadget proportions.
     * Maps [0, max] to [0, 255] into {@code byte} representation,
     * and converts {@code byte[]} back to a normalized (sum = 1.0) {@code double[]} array.
     */
    private static class ProportionsConverter
    {
        /**
         * Normalizes the provided values.
         * If the input array is invalid, prints a warning and returns the
         * normalized default byte[] converted into double[] array.
         * @param inputValues the values array to be checked
         * @param defaultValues the default byte[] array to be used only in case of error
         * @return the normalized double[] array
         */
        static double[] normalize(final double[] inputValues, final byte[] defaultValues)
        {
            // The checks run in order and only the first failure is logged; any failure switches
            // to the defaults.
            boolean invalid = true;
            if (inputValues.length != defaultValues.length)
            {
                LOGGER.warn("wrong count of proportions ({} instead of {}) in {}",
                        inputValues.length, defaultValues.length, inputValues);
            }
            else if (Arrays.stream(inputValues).anyMatch(v -> v < 0))
            {
                LOGGER.warn("negative proportion in {}", inputValues);
            }
            else if (Arrays.stream(inputValues).noneMatch(v -> v > 0))
            {
                // NB: 0 is not strictly positive -> this is an error case
                LOGGER.warn("no strictly positive proportion in {}", inputValues);
            }
            else
            {
                invalid = false;
            }
            double[] validValues = invalid ? bytesToDoubles(defaultValues) : inputValues;
            // The sum is strictly positive here, because no value is negative and at least one is
            // positive. Example: {2, 0, 0, 1, 1} gives invSum 0.25 and {0.5, 0, 0, 0.25, 0.25}.
            double invSum = 1.0 / Arrays.stream(validValues).sum();
            return Arrays.stream(validValues).map(v -> v * invSum).toArray();
        }

        /**
         * Converts from unsigned {@code byte} array to {@code double} array.
         * @param bytes a {@code byte} array
         * @return a {@code double} values array
         */
        private static double[] bytesToDoubles(final byte[] bytes)
        {
            final double[] result = new double[bytes.length];
            for (int i = 0; i < bytes.length; ++i)
            {
                // Masks so each byte is read as unsigned 0..255: a stored 255 (byte -1) comes back
                // as 255, not -1.
                result[i] = bytes[i] & 0xFF;
            }
            return result;
        }

        /**
         * Normalizes the proportions read as unsigned {@code byte} values from {@link Preferences}.
         * @param inputBytes the unsigned {@code byte} values to be read
         * @param defaultValues the default byte[] array to be used only in case of error
         * @return the normalized proportions
         */
        static double[] fromBytes(final byte[] inputBytes, final byte[] defaultValues)
        {
            return normalize(bytesToDoubles(inputBytes), defaultValues);
        }

        /**
         * Scales the provided values so that the maximum maps to 255,
         * into a {@code byte} array for {@link Preferences} writing.
         * @param doubles the array of values
         * @return the values converted as {@code byte}s
         */
        static byte[] toBytes(final double[] doubles)
        {
            // resize from [0; max] to [0; 255]
            double max = Arrays.stream(doubles).max().orElseThrow();
            // max is positive because the input is normalized with at least one positive value.
            // With the defaults, max 0.4 gives factor 637.5.
            double factor = 255.0 / max;
            byte[] result = new byte[doubles.length];
            for (int i = 0; i < doubles.length; ++i)
                result[i] = (byte)Math.round(doubles[i] * factor );
            return result;
        }
    }
}
