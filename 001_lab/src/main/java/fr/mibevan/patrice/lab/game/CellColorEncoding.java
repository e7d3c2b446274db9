package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.config.ActorsConfig;

import javafx.scene.paint.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Library of encoded colors for each possible cell value.
 * <p>
 * Rendered colors are integers in which:
 * <ul>
 * <li>If the integer is &lt; 0 then it denotes a predefined
 * color</li>
 * <li>If the integer is &gt;= 0 then it denotes a number actor</li>
 * </ul>
 */
final class CellColorEncoding {
    private static final Logger LOGGER = LogManager.getLogger(CellColorEncoding.class);
    /**
     * Indexed by -code - 1: forWall -1 gives 0, forAlley -2 gives 1, forAlleyKidBlind -3 gives 2,
     * forAlleyMonsterBlind -4 gives 3. A new code needs an entry at its matching index.
     */
    private static final Color[] PREDEFINED_COLOR_TABLE = new Color[]{
            Color.BLACK,
            Color.web("#E0E0E0"),
            Color.web("#909090"),
            Color.web("#B0B0B0"),
    };

    private CellColorEncoding() {
    }

    static int forWall() {
        return -1;
    }

    static int forAlley() {
        return -2;
    }

    static int forAlleyKidBlind() {
        return -3;
    }

    static int forAlleyMonsterBlind() {
        return -4;
    }

    static int forActor(int actorNum) {
        return actorNum;
    }

    /**
     * Actor codes are accepted only from 0 to 7; any other code is logged and drawn RED instead of
     * throwing.
     */
    static Color getColor(int encodedColor, ActorsConfig actorsConfig) {
        if (encodedColor < 0) {
            final int predefinedColorIndex = -encodedColor - 1;
            if (predefinedColorIndex < PREDEFINED_COLOR_TABLE.length) {
                return PREDEFINED_COLOR_TABLE[predefinedColorIndex];
            }
        } else if (encodedColor < ActorsConfig.ACTOR_COUNT) {
            return actorsConfig.getActorConfig(encodedColor).getColor();
        }
        LOGGER.error("Unknown encoded color {}", encodedColor); // NON-NLS
        return Color.RED;
    }
}
