package fr.mibevan.patrice.lab.common;

import java.util.List;

/**
 * Four ordinal-ordered directions and their associated deltas.
 */
public enum Direction {

    /**
     * Declaration order matters: getOpposite adds half the count to the ordinal, so each direction
     * must sit two places from its opposite (LEFT 0 and RIGHT 2, UP 1 and DOWN 3).
     */
    LEFT(0, -1, "Direction.LEFT"),
    UP(-1, 0, "Direction.UP"),
    RIGHT(0, 1, "Direction.RIGHT"),
    DOWN(1, 0, "Direction.DOWN");

    /**
     * The enum values list (for convenient use).
     */
    public static final List<Direction> DIRECTIONS = List.of(values());

    private final int lineDelta;
    private final int colDelta;
    private final String i18nKey;

    Direction(int lineDelta, int colDelta, String i18nKey) {
        this.lineDelta = lineDelta;
        this.colDelta = colDelta;
        this.i18nKey = i18nKey;
    }

    /**
     * @return the opposite direction of the actual one
     */
    public Direction getOpposite() {
        // For example, UP has ordinal 1, and (1 + 2) % 4 = 3 gives DOWN.
        return forOrdinal((ordinal() + DIRECTIONS.size() / 2) % DIRECTIONS.size());
    }

    /**
     * @return the line index delta for this direction
     */
    public int getLineDelta() {
        return lineDelta;
    }

    /**
     * @return the column index delta for this direction
     */
    public int getColDelta() {
        return colDelta;
    }

    /**
     * @return the i18n key for human readable displays
     */
    public String getI18nKey() {
        return i18nKey;
    }

    /**
     * Return Direction by ordinal
     *
     * @param ordinal ordinal of required Direction
     *
     * @return the Direction with the given ordinal
     */
    public static Direction forOrdinal(int ordinal) {
        // Any ordinal outside 0..3 throws IndexOutOfBoundsException.
        return DIRECTIONS.get(ordinal);
    }
}
