package fr.mibevan.patrice.lab3d.build;

import java.util.List;

/**
 * Constant order matters: nextLeft steps one ordinal forward and opposite steps two, so neighbours
 * must be quarter turns.
 */
public enum Dir {
    LINE_PLUS_X(1, 0),
    COLUMN_PLUS_Z(0, 1),
    LINE_MINUS_X(-1, 0),
    COLUMN_MINUS_Z(0, -1);

    private static final List<Dir> DIRS = List.of(values());
    private static final int DIR_COUNT = DIRS.size();

    private final int deltaLineX;
    private final int deltaColumnZ;

    private Dir(int deltaLineX, int deltaColumnZ) {
        this.deltaLineX = deltaLineX;
        this.deltaColumnZ = deltaColumnZ;
    }

    public int deltaLineX() {
        return deltaLineX;
    }

    public int deltaColumnZ() {
        return deltaColumnZ;
    }

    /**
     * Computes the angle (in degrees) associated with the direction. This angle is computed in the plan defined by
     * the ZX axes. 0 is assigned to {@link #LINE_PLUS_X} and each following direction adds 90.
     *
     * @return the angle in [deg]
     */
    public int angle() {
        // Four directions give 360 / 4 * ordinal: 0, 90, 180, 270.
        return 360 / DIR_COUNT * ordinal();
    }

    public boolean isLineXChange() {
        return deltaLineX != 0;
    }

    public Dir nextLeft() {
        return DIRS.get((ordinal() + 1) % DIRS.size());
    }

    public Dir opposite() {
        // Half the count ahead: LINE_PLUS_X (0) maps to LINE_MINUS_X (2).
        return DIRS.get((ordinal() + DIRS.size() / 2) % DIRS.size());
    }

    public static List<Dir> valueList() {
        return DIRS;
    }
}
