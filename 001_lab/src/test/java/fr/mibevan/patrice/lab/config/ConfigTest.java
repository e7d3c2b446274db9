/*
 * Writes out-of-range numbers and a two-key list straight into a fresh preferences node, then
 * expects Config to read the numbers back clamped into range and the key list reset to the full
 * default list.
 */
package fr.mibevan.patrice.lab.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void storedValuesOutOfRangeAreClampedAndBadKeysReset() throws Exception {
        // Removing and recreating the node starts from an empty tree, so values left by an earlier
        // run cannot leak in.
        Preferences.userRoot().node("/fr/example/lab/clamp").removeNode();
        var prefs = Preferences.userRoot().node("/fr/example/lab/clamp");
        prefs.node("core").putInt("actorSize", 500);
        prefs.node("core").putInt("movingDifficulty", -3);
        prefs.node("actors").putFloat("kidSpeed", 0f);
        prefs.node("actors").putFloat("monsterRelSpeed", 50f);
        prefs.node("actors").put("keyCodes", "Q Z");

        var config = new Config(prefs);
        assertEquals(64, config.getCoreConfig().getActorSize());
        assertEquals(0, config.getCoreConfig().getMovingDifficulty());
        assertEquals(1f, config.getActorsConfig().getKidSpeed());
        assertEquals(10f, config.getActorsConfig().getMonsterRelSpeed());
        assertEquals("Q Z D S LEFT UP RIGHT DOWN NUMPAD4 NUMPAD8 NUMPAD6 NUMPAD2 K O M L",
                config.getActorsConfig().getKeyCodesConfig().toString());
    }
}
