/*
 * Holds the world dimensions and maps grid indices to JavaFX coordinates, where y grows downward,
 * so higher floors get negative y.
 */
package fr.mibevan.patrice.lab3d.ui;

final class WorldSizes {
    static final float ALLEY_WIDTH = 2.0f;
    static final float WALL_WIDTH = 4.0f;
    static final float DOUBLE_WIDTH = ALLEY_WIDTH + WALL_WIDTH;
    static final float BASEMENT_HEIGHT = 0.1f;
    static final float ALLEY_HEIGHT = 2.4f;
    static final float FLOOR_HEIGHT = ALLEY_HEIGHT + BASEMENT_HEIGHT;
    /** A cameraman is modeled as a sphere. */
    static final float CAMERAMAN_RADIUS = 0.4f;

    private WorldSizes() {
    }

    static float lineCenterToX(int l) {
        return l * (DOUBLE_WIDTH / 2.0f);
    }

    static float floorGroundToY(int f) {
        return -f * FLOOR_HEIGHT;
    }

    static float floorCenterToY(int f) {
        return -f * FLOOR_HEIGHT - ALLEY_HEIGHT / 2.0f;
    }

    static float columnCenterToZ(int c) {
        return c * (DOUBLE_WIDTH / 2.0f);
    }
}
