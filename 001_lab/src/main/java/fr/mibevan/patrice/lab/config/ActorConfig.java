package fr.mibevan.patrice.lab.config;

import java.util.List;
import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

/**
 * Actor appearance and behavior configuration.
 */
public final class ActorConfig {

    /** `name` property name. */
    private static final String PROP_NAME = "name";
    /** `name` default list. */
    private static final List<String> DEF_NAMES = List.of("Titi", "Nana", "Momo", "Juju",
                                                          "Mordlesoir", "Dendelamer", "Groscrocs", "Plocploc");

    /** `imageName` property name. */
    private static final String PROP_IMAGE_NAME = "imageName";
    /** `imageName` default list. */
    private static final List<String> DEF_IMAGE_NAMES = List.of("actor0.png", "actor1.png", "actor2.png", "actor3.png",
                                                                "actor4.png", "actor5.png", "actor6.png", "actor7.png",
                                                                "actor8.png", "actor9.png");

    /** `color` property name. */
    private static final String PROP_COLOR = "color";
    /** `color` default list. */
    private static final List<String> DEF_COLOR_NAMES = List.of("#FFFF80", "#D480FF", "#AAFF80", "#FFAA80",
                                                                "#FFFF00", "#BF40FF", "#55FF00", "#FFAA00");

    /** `actorType` property name. */
    private static final String PROP_ACTOR_TYPE = "actorType";
    /** `actorType` default list. */
    private static final List<ActorType> DEF_ACTOR_TYPES = List.of(ActorType.KID, ActorType.KID, ActorType.KID,
                                                                   ActorType.KID, ActorType.MONSTER,
                                                                   ActorType.MONSTER, ActorType.MONSTER,
                                                                   ActorType.MONSTER);

    /** `playCommand` property name. */
    private static final String PROP_PLAY_COMMAND = "playCommand";
    /** `playCommand` default list. */
    private static final List<PlayCommand> DEF_PLAY_COMMANDS = List.of(
            PlayCommand.getManual(0), PlayCommand.getManual(1),
            PlayCommand.AUTO_PLAY_COMMAND, PlayCommand.AUTO_PLAY_COMMAND,
            PlayCommand.getManual(2), PlayCommand.getManual(3),
            PlayCommand.AUTO_PLAY_COMMAND, PlayCommand.AUTO_PLAY_COMMAND
    );

    /** Actor index. */
    private final int index;

    /** Actor name. */
    private final StringProperty nameProperty;

    /** Actor image name ("icon name"). */
    private final StringProperty imageNameProperty;

    /** Actor color. */
    private final ObjectProperty<Color> colorProperty;

    /** Actor type. */
    private final ObjectProperty<ActorType> actorTypeProperty;

    /** Player command associated with this actor. */
    private final ObjectProperty<PlayCommand> playCommandProperty;

    /**
     * Actor appearance and command configuration.
     *
     * @param prefs actor preferences
     */
    ActorConfig(Preferences prefs) {
        // The node name must be a decimal index, otherwise NumberFormatException is thrown. It
        // picks this actor's entry in every default list, so it must stay in 0..7, the size of the
        // shortest lists.
        this.index = Integer.parseInt(prefs.name());
        nameProperty = new SimpleStringProperty(prefs.get(PROP_NAME, DEF_NAMES.get(index)));
        imageNameProperty = new SimpleStringProperty(prefs.get(PROP_IMAGE_NAME, DEF_IMAGE_NAMES.get(index)));
        // An unparsable stored color falls back to this actor's default string. That default must
        // itself be accepted by Color.web.
        colorProperty = new SimpleObjectProperty<>(ColorStringConverter.fromString(
                prefs.get(PROP_COLOR, DEF_COLOR_NAMES.get(index)),
                DEF_COLOR_NAMES.get(index)));
        // Unknown or malformed stored values yield the default instead of failing construction.
        actorTypeProperty = new SimpleObjectProperty<>(decodeActorType(prefs, DEF_ACTOR_TYPES.get(index)));
        playCommandProperty = new SimpleObjectProperty<>(decodePlayCommand(prefs, DEF_PLAY_COMMANDS.get(index)));
    }

    /**
     * Load preferences.
     *
     * @param prefs actor preferences
     */
    public void load(Preferences prefs) {
        // This must use the same keys and defaults as the constructor. Each setter fires the
        // property's listeners even when the value is unchanged in meaning.
        setName(prefs.get(PROP_NAME, DEF_NAMES.get(index)));
        setImageName(prefs.get(PROP_IMAGE_NAME, DEF_IMAGE_NAMES.get(index)));
        setColor(ColorStringConverter.fromString(
                prefs.get(PROP_COLOR, DEF_COLOR_NAMES.get(index)),
                DEF_COLOR_NAMES.get(index)));
        setActorType(decodeActorType(prefs, DEF_ACTOR_TYPES.get(index)));
        setPlayCommand(decodePlayCommand(prefs, DEF_PLAY_COMMANDS.get(index)));
    }

    /**
     * Save preferences.
     *
     * @param prefs actor preferences
     */
    public void save(Preferences prefs) {
        // Every value is written, so a null property value makes Preferences.put throw
        // NullPointerException.
        prefs.put(PROP_NAME, nameProperty.get());
        prefs.put(PROP_IMAGE_NAME, imageNameProperty.get());
        // Only RGB is stored. Alpha is lost on the save/load round trip.
        prefs.put(PROP_COLOR, ColorStringConverter.toString(colorProperty.get()));
        // This writes the enum constant name, which decodeActorType reads back with valueOf. A
        // custom toString on ActorType would break that round trip.
        prefs.put(PROP_ACTOR_TYPE, actorTypeProperty.get().toString());
        // The string must stay readable by PlayCommand.fromString, which decodePlayCommand uses to
        // read it back.
        prefs.put(PROP_PLAY_COMMAND, playCommandProperty.get().toString());
    }

    /**
     * @return actor index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return actor name
     */
    public StringProperty nameProperty() {
        return nameProperty;
    }

    /**
     * @return actor name
     */
    public String getName() {
        return nameProperty.get();
    }

    /**
     * Set actor name.
     *
     * @param name actor name
     */
    public void setName(String name) {
        nameProperty.set(name);
    }

    /**
     * Property for actor image name.
     *
     * @return actor image name property
     */
    public StringProperty imageNameProperty() {
        return imageNameProperty;
    }

    /**
     * @return actor image name
     */
    public String getImageName() {
        return imageNameProperty.get();
    }

    /**
     * Set actor image name.
     *
     * @param imageName actor image name
     */
    public void setImageName(String imageName) {
        imageNameProperty.set(imageName);
    }

    /**
     * Property for actor color.
     *
     * @return actor color property
     */
    public ObjectProperty<Color> colorProperty() {
        return colorProperty;
    }

    /**
     * @return actor color
     */
    public Color getColor() {
        return colorProperty.get();
    }

    /**
     * Set actor color.
     *
     * @param color actor color
     */
    public void setColor(Color color) {
        colorProperty.set(color);
    }

    /**
     * Property for actor type.
     *
     * @return actor type property
     */
    public ObjectProperty<ActorType> actorTypeProperty() {
        return actorTypeProperty;
    }

    /**
     * @return actor type
     */
    public ActorType getActorType() {
        return actorTypeProperty.get();
    }

    /**
     * Set actor type.
     *
     * @param actorType actor type
     */
    public void setActorType(ActorType actorType) {
        actorTypeProperty.set(actorType);
    }

    /**
     * Property for associated play command.
     *
     * @return play command property
     */
    public ObjectProperty<PlayCommand> playCommandProperty() {
        return playCommandProperty;
    }

    /**
     * @return associated play command
     */
    public PlayCommand getPlayCommand() {
        return playCommandProperty.get();
    }

    /**
     * Set play command.
     *
     * @param playCommand play command
     */
    public void setPlayCommand(PlayCommand playCommand) {
        playCommandProperty.set(playCommand);
    }

    /**
     * Get play command from preferences.
     *
     * @param prefs        given preferences
     * @param defaultValue default value (to be returned when property not set in prefs or invalid)
     *
     * @return retrieved play command (or given default value)
     */
    private static PlayCommand decodePlayCommand(Preferences prefs, PlayCommand defaultValue) {
        try {
            // With the key absent, the default's own string is parsed back. Only
            // IllegalArgumentException is turned into the default; any other exception propagates.
            return PlayCommand.fromString(prefs.get(PROP_PLAY_COMMAND, defaultValue.toString()));
        } catch (final IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Get actor type from preferences.
     *
     * @param prefs        given preferences
     * @param defaultValue default value (to be returned when property not set in prefs or invalid)
     *
     * @return retrieved actor type (or given default value)
     */
    private static ActorType decodeActorType(Preferences prefs, ActorType defaultValue) {
        try {
            // valueOf is case-sensitive and matches constant names only. "kid" or any other text
            // yields the default.
            return ActorType.valueOf(prefs.get(PROP_ACTOR_TYPE, defaultValue.toString()));
        } catch (final IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * @return default image names list
     */
    public static List<String> getDefaultImageNames() {
        // This is the immutable List.of list, so callers cannot modify it.
        return DEF_IMAGE_NAMES;
    }

    //---------------------------------------------------------------------
    /**
     * ColorStringConverter.
     */
    private static class ColorStringConverter {

        /**
         * Create a new Color instance matching the given code, as parsed by {@link Color#web(java.lang.String)}.
         *
         * @param string       color string
         * @param defaultValue color string used when the given one cannot be parsed
         *
         * @return a color matching the given string (or the default one).
         */
        static Color fromString(String string, String defaultValue) {
            try {
                // Color.web accepts forms such as "#FFFF80" or colour names. Text it cannot parse
                // raises IllegalArgumentException.
                return Color.web(string);
            } catch (final IllegalArgumentException e) {
                return Color.web(defaultValue);
            }
        }

        /**
         * Convert the given color to a CSS rgb string.
         *
         * @param color valid color
         *
         * @return the web (rgb) version of the color
         *
         * @see Color#web(java.lang.String)
         */
        static String toString(Color color) {
            // Each 0..1 channel is scaled to 0..255 and rounded, e.g. red 0.5 gives 127.5, rounded
            // to 128, written as "80". The output is lower-case, so "#FFFF80" is saved as
            // "#ffff80".
            return String.format("#%02x%02x%02x",
                                 Math.round(color.getRed() * 255),
                                 Math.round(color.getGreen() * 255),
                                 Math.round(color.getBlue() * 255));
        }

    }

}
