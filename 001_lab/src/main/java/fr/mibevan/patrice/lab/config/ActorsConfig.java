package fr.mibevan.patrice.lab.config;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.prefs.Preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;

/**
 * Actors configuration.
 */
public class ActorsConfig implements Iterable<ActorConfig> {

    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger(ActorsConfig.class);

    /** Actor count. */
    public static final int ACTOR_COUNT = 8;

    /** `kidSpeed` property name. */
    private static final String PROP_KID_SPEED = "kidSpeed";
    /** `kidSpeed` default value. */
    private static final float DEF_KID_SPEED = 2.5f;
    /** KID speed range - min. */
    public static final float MIN_KID_SPEED = 1f;
    /** KID speed range - max. */
    public static final float MAX_KID_SPEED = 1_000f;

    /** `monsterRelSpeed` property name. */
    private static final String PROP_MONSTER_REL_SPEED = "monsterRelSpeed";
    /** `monsterRelSpeed` default value. */
    private static final float DEF_MONSTER_REL_SPEED = 0.8f;
    /** Monster relative speed range - min. */
    public static final float MIN_MONSTER_REL_SPEED = 0.1f;
    /** Monster relative speed range - max. */
    public static final float MAX_MONSTER_REL_SPEED = 10f;

    /** `shownTraces` property name. */
    private static final String PROP_SHOWN_TRACES = "shownTraces";
    /** `shownTraces` default value. */
    private static final boolean DEF_SHOWN_TRACES = true;

    /** `playSounds` property name. */
    private static final String PROP_PLAY_SOUNDS = "playSounds";
    /** `playSounds` default value. */
    private static final boolean DEF_PLAY_SOUNDS = true;

    /** `keyCodes` property name. */
    private static final String PROP_KEY_CODES = "keyCodes";
    /** `keyCodes` default value. */
    private static final String DEF_KEY_CODES = "Q Z D S LEFT UP RIGHT DOWN NUMPAD4 NUMPAD8 NUMPAD6 NUMPAD2 K O M L";

    /** Speed of actors of KID type. */
    private final FloatProperty kidSpeedProperty;

    /** Speed of actors of MONSTER type, relative to KID speed. */
    private final FloatProperty monsterRelSpeedProperty;

    /** Are traces of player actors shown. */
    private final BooleanProperty shownTracesProperty;

    /** Are player actions accompanied by sounds. */
    private final BooleanProperty playSoundsProperty;

    /** Key codes configuration. */
    private final ObjectProperty<KeyCodesConfig> keyCodesConfigProperty;

    /** Actor configs. */
    private final List<ActorConfig> actorConfigs;

    /**
     * Cstr from values.
     *
     * @param kidSpeed         kid speed
     * @param monsterRelSpeed  relative monster kid speed
     * @param shownTraces      are traces to be displayed
     * @param playSounds       should sound be played
     * @param keyCodesConfig    key codes
     * @param actorConfigs     list of actor config
     */
    public ActorsConfig(float kidSpeed,
                        float monsterRelSpeed,
                        boolean shownTraces,
                        boolean playSounds,
                        KeyCodesConfig keyCodesConfig,
                        List<ActorConfig> actorConfigs) {
        // Values are taken as given. Speeds are not clamped and key-set clashes are not resolved,
        // unlike in the preferences constructor.
        this.kidSpeedProperty = new SimpleFloatProperty(kidSpeed);
        this.monsterRelSpeedProperty = new SimpleFloatProperty(monsterRelSpeed);
        this.shownTracesProperty = new SimpleBooleanProperty(shownTraces);
        this.playSoundsProperty = new SimpleBooleanProperty(playSounds);
        this.keyCodesConfigProperty = new SimpleObjectProperty<>(keyCodesConfig);
        // The list is kept by reference, so later changes made through the caller's list show up
        // here.
        this.actorConfigs = actorConfigs;
    }

    /**
     * Cstr from preferences.
     *
     * @param prefs actors preferences
     */
    public ActorsConfig(Preferences prefs) {
        // A stored speed outside the range is clamped, e.g. 5000 becomes 1000 and 0 becomes 1.
        // Preferences.getFloat returns the default when the stored text is not a float.
        kidSpeedProperty = new SimpleFloatProperty(
                Config.constrain(
                        prefs.getFloat(PROP_KID_SPEED, DEF_KID_SPEED),
                        MIN_KID_SPEED,
                        MAX_KID_SPEED)
        );
        // This is clamped the same way, e.g. 0.05 becomes 0.1 and 25 becomes 10.
        monsterRelSpeedProperty = new SimpleFloatProperty(
                Config.constrain(
                        prefs.getFloat(PROP_MONSTER_REL_SPEED, DEF_MONSTER_REL_SPEED),
                        MIN_MONSTER_REL_SPEED,
                        MAX_MONSTER_REL_SPEED)
        );
        shownTracesProperty = new SimpleBooleanProperty(prefs.getBoolean(PROP_SHOWN_TRACES, DEF_SHOWN_TRACES));
        playSoundsProperty = new SimpleBooleanProperty(prefs.getBoolean(PROP_PLAY_SOUNDS, DEF_PLAY_SOUNDS));
        // A key-code string that cannot be decoded falls back to DEF_KEY_CODES.
        keyCodesConfigProperty = new SimpleObjectProperty<>(
                KeyCodesConfig.fromString(prefs.get(PROP_KEY_CODES, DEF_KEY_CODES), DEF_KEY_CODES));
        actorConfigs = new ArrayList<>();
        // Child nodes are named "0".."7". ActorConfig parses this name as its index into the
        // default lists, so it must stay below ACTOR_COUNT and the default list sizes.
        for (int i = 0; i < ACTOR_COUNT; i++) {
            actorConfigs.add(new ActorConfig(prefs.node(String.valueOf(i))));
        }
        // This must run after every actor config is built, because the first actor in list order
        // keeps a contested key set.
        ensurePlayModesConsistency();
    }

    /**
     * Load preferences.
     *
     * @param prefs actors preferences
     */
    public void load(Preferences prefs) {
        setKidSpeed(Config.constrain(prefs.getFloat(PROP_KID_SPEED, DEF_KID_SPEED),
                                     MIN_KID_SPEED,
                                     MAX_KID_SPEED));
        setMonsterRelSpeed(Config.constrain(prefs.getFloat(PROP_MONSTER_REL_SPEED, DEF_MONSTER_REL_SPEED),
                                            MIN_MONSTER_REL_SPEED,
                                            MAX_MONSTER_REL_SPEED));
        setShownTraces(prefs.getBoolean(PROP_SHOWN_TRACES, DEF_SHOWN_TRACES));
        setPlaySounds(prefs.getBoolean(PROP_PLAY_SOUNDS, DEF_PLAY_SOUNDS));
        setKeyCodesConfig(KeyCodesConfig.fromString(prefs.get(PROP_KEY_CODES, DEF_KEY_CODES), DEF_KEY_CODES));
        // Each actor finds its node by its own index, so the node naming must match the
        // constructor and save.
        actorConfigs.forEach(ac -> ac.load(prefs.node(String.valueOf(ac.getIndex()))));
        // Freshly loaded commands may clash again, so consistency is re-enforced after every load.
        ensurePlayModesConsistency();
    }

    /**
     * Ensure that each manual key set number is used by one actor at most.
     *
     * <p>
     * If a same key set number is used by two actors then the second one is switched to auto-play.
     * </p>
     */
    private void ensurePlayModesConsistency() {
        // BitSet grows on demand, so ACTOR_COUNT is only an initial size. A negative key-set
        // number would make get throw IndexOutOfBoundsException.
        final BitSet usedKeySetNumbers = new BitSet(ACTOR_COUNT);
        for (final ActorConfig ac : actorConfigs) {
            // Only manual commands are tracked. Any number of actors may share AUTO_PLAY_COMMAND.
            if (ac.getPlayCommand().isManual()) {
                int ksn = ac.getPlayCommand().keySetNumber();
                // Actors earlier in the list win. A later actor with the same number is demoted.
                if (usedKeySetNumbers.get(ksn)) {
                    LOGGER.warn("Actor {} cannot reuse keySetNumber {} => switching it to AUTO_PLAY",
                                ac.getName(), ksn);
                    // The demotion changes only the in-memory config. It reaches the preferences
                    // on the next save.
                    ac.setPlayCommand(PlayCommand.AUTO_PLAY_COMMAND);
                    continue;
                }
                usedKeySetNumbers.set(ksn);
            }
        }
    }

    /**
     * Save preferences.
     *
     * @param prefs actors preferences
     */
    public void save(Preferences prefs) {
        // Values are written as held. The range clamping happens only when reading.
        prefs.putFloat(PROP_KID_SPEED, kidSpeedProperty.get());
        prefs.putFloat(PROP_MONSTER_REL_SPEED, monsterRelSpeedProperty.get());
        prefs.putBoolean(PROP_SHOWN_TRACES, shownTracesProperty.get());
        prefs.putBoolean(PROP_PLAY_SOUNDS, playSoundsProperty.get());
        // The text must stay readable by KeyCodesConfig.fromString on the next load.
        prefs.put(PROP_KEY_CODES, keyCodesConfigProperty.get().toString());
        // Node names come from each actor's index, matching the constructor and load.
        actorConfigs.forEach(ac -> ac.save(prefs.node(String.valueOf(ac.getIndex()))));
    }

    /**
     * @return speed of kids
     */
    public float getKidSpeed() {
        return kidSpeedProperty.get();
    }

    /**
     * Set speed of kids.
     *
     * @param kidSpeed speed of kids
     */
    public void setKidSpeed(float kidSpeed) {
        // Setters do not clamp, so values outside MIN_KID_SPEED..MAX_KID_SPEED are kept until the
        // next load.
        this.kidSpeedProperty.set(kidSpeed);
    }

    /**
     * @return speed of monsters (relative to kid speed)
     */
    public float getMonsterRelSpeed() {
        return monsterRelSpeedProperty.get();
    }

    /**
     * Set speed of monsters (relative to kid speed).
     *
     * @param monsterRelSpeed speed of monsters (relative to kid speed)
     */
    public void setMonsterRelSpeed(float monsterRelSpeed) {
        this.monsterRelSpeedProperty.set(monsterRelSpeed);
    }

    /**
     * @return are actor traces shown
     */
    public boolean isShownTraces() {
        return shownTracesProperty.get();
    }

    /**
     * Set are actor traces shown.
     *
     * @param shownTraces are actor traces shown
     */
    public void setShownTraces(boolean shownTraces) {
        shownTracesProperty.set(shownTraces);
    }

    /**
     * @return should sounds be played
     */
    public boolean isPlaySounds() {
        return playSoundsProperty.get();
    }

    /**
     * Set should sounds be played.
     *
     * @param playSounds should sounds be played
     */
    public void setPlaySounds(boolean playSounds) {
        this.playSoundsProperty.set(playSounds);
    }

    /**
     * @return key codes property
     */
    public ObjectProperty<KeyCodesConfig> keyCodesConfigProperty() {
        return keyCodesConfigProperty;
    }

    /**
     * @return key codes
     */
    public KeyCodesConfig getKeyCodesConfig() {
        return keyCodesConfigProperty.get();
    }

    /**
     * Set key codes config.
     *
     * @param keyCodesConfig key codes config
     */
    public void setKeyCodesConfig(KeyCodesConfig keyCodesConfig) {
        this.keyCodesConfigProperty.set(keyCodesConfig);
    }

    /**
     * Get actor config by index.
     *
     * @param index config index
     *
     * @return actor config
     */
    public ActorConfig getActorConfig(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return actorConfigs.get(index);
    }

    /**
     * @return iterator of actor config
     */
    @Override
    public @NonNull Iterator<ActorConfig> iterator() {
        // This is the backing list's own iterator, so a remove() through it deletes from this
        // config.
        return actorConfigs.iterator();
    }

    /**
     * @return spliterator of actor config
     */
    @Override
    public Spliterator<ActorConfig> spliterator() {
        return actorConfigs.spliterator();
    }

}
