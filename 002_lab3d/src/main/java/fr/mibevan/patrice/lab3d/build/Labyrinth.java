/*
 * Stores the place grid of every floor. Each floor has 2·size+1 lines and columns: odd/odd cells
 * are rooms, even/even cells are pillars, and mixed-parity cells are walls that a builder may
 * later replace through setPlace. The constructor fills only this initial pattern, and exitPos
 * stays null until setExitPos is called.
 */
package fr.mibevan.patrice.lab3d.build;

public class Labyrinth {
    /**
     * Indexed as [line parity][column parity] and used only for border cells.
     */
    private static final LabPlace[][] OUTER_PLACES = {
            {LabPlace.getInstance(PlaceKind.DEFINITIVE_WALL, Dir.LINE_PLUS_X),   // 00
                    LabPlace.getInstance(PlaceKind.WALL, Dir.LINE_PLUS_X)},  // 01
            {LabPlace.getInstance(PlaceKind.WALL, Dir.COLUMN_PLUS_Z),    // 10
                    LabPlace.getInstance(PlaceKind.DEFINITIVE_WALL, Dir.LINE_PLUS_X)} // 11
    };

    /**
     * Interior pattern: odd/odd cells start as DEFINITIVE_ALLEY and mixed-parity cells as WALL.
     */
    private static final LabPlace[][] INNER_PLACES = {
            {LabPlace.getInstance(PlaceKind.DEFINITIVE_WALL, Dir.LINE_PLUS_X),   // 00
                    LabPlace.getInstance(PlaceKind.WALL, Dir.LINE_PLUS_X)},  // 01
            {LabPlace.getInstance(PlaceKind.WALL, Dir.COLUMN_PLUS_Z),    // 10
                    LabPlace.getInstance(PlaceKind.DEFINITIVE_ALLEY, Dir.LINE_PLUS_X)} // 11
    };

    private final LabPoint sizes;
    private final LabPlace[][][] places;
    private LabPoint exitPos;

    public Labyrinth(int size) {
        // The LabPoint range checks reject sizes above 1023, because the line count 2·size+1 must
        // stay at or below 2047.
        sizes = new LabPoint(size, 2 * size + 1, 2 * size + 1);
        places = new LabPlace[size][2 * size + 1][2 * size + 1];
        for (int f = sizes.floor() - 1; f >= 0; f--) {
            initFloor(f);
        }
    }

    private void initFloor(int f) {
        for (int l = sizes.line() - 1; l >= 0; l -= sizes.line() - 1) {
            for (int c = sizes.column() - 1; c >= 0; c--) {
                setPlace(f, l, c, OUTER_PLACES[l & 1][c & 1]);
            }
        }
        for (int l = sizes.line() - 2; l > 0; l--) {
            for (int c = sizes.column() - 1; c >= 0; c -= sizes.column() - 1) {
                setPlace(f, l, c, OUTER_PLACES[l & 1][c & 1]);
            }
        }
        for (int l = sizes.line() - 2; l > 0; l--) {
            for (int c = sizes.column() - 2; c > 0; c--) {
                setPlace(f, l, c, INNER_PLACES[l & 1][c & 1]);
            }
        }
    }

    public LabPoint getSizes() {
        return sizes;
    }

    public LabPlace getPlace(int f, int l, int c) {
        return places[f][l][c];
    }

    void setPlace(int f, int l, int c, LabPlace place) {
        places[f][l][c] = place;
    }

    @Override
    public String toString() {
        // Capacity estimate: room for each floor header, plus column()+1 characters per line to
        // include the newline.
        StringBuilder sb = new StringBuilder(sizes.floor() * (17 + sizes.line() * (sizes.column() + 1)));
        for (int f = 0; f < sizes.floor(); f++) {
            sb.append("floor ").append(f).append('\n');
            for (int l = 0; l < sizes.line(); l++) {
                for (int c = 0; c < sizes.column(); c++) {
                    sb.append(getPlace(f, l, c).getRepresentation());
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public LabPoint getExitPos() {
        return exitPos;
    }

    public void setExitPos(LabPoint exitPos) {
        this.exitPos = exitPos;
    }
}
