/*
 * Holds the game's grid of packed Cell states, indexed column first, and offers read, test and
 * rewrite operations by line and column or by a packed location decoded through Location.
 * initialize marks the labyrinth's alleys, and everything else stays 0, a wall. Tests treat
 * positions outside the grid as walls, while getField and transform index the array directly and
 * throw on out-of-range positions. Through these, it also answers the ICells queries on alleys and
 * dynamite awareness.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.build.Labyrinth;
import fr.mibevan.patrice.lab.walk.ICells;
import fr.mibevan.patrice.lab.walk.Location;

import java.util.stream.IntStream;

/**
 * Represent the labyrinth with game modifications.
 * <p/>
 * The modifications are actor displacements and gadget use.
 */
final class Cells implements ICells {
    private final int lineCount;
    private final int colCount;
    private final int[][] grid;

    Cells(int lineCount, int colCount) {
        this.lineCount = lineCount;
        this.colCount = colCount;
        // Column-major: every accessor reads grid[column][line].
        grid = new int[colCount][lineCount];
    }

    int getLineCount() {
        return lineCount;
    }

    int getColCount() {
        return colCount;
    }

    private boolean isInside(int line, int column) {
        return line >= 0 && column >= 0 && column < colCount && line < lineCount;
    }

    /**
     * Each labyrinth cell lands one line and one column further in, so index 0 stays a wall
     * border. The grid must therefore be larger than the labyrinth in both directions, or the
     * indexing throws. Parallel columns do not interfere because each task writes only its own
     * column array. Non-alley cells are left as they are, not reset.
     */
    void initialize(Labyrinth lab) {
        IntStream.range(0, lab.getColCount()).parallel().forEach(c -> {
            int[] gridCol = grid[c + 1];
            for (int l = lab.getLineCount() - 1; l >= 0; l--) {
                if (lab.isAlley(l, c)) {
                    gridCol[l + 1] = Cell.ALLEY;
                }
            }
        });
    }

    String toString(int loc) {
        return toString(Location.getLine(loc), Location.getCol(loc));
    }

    String toString(int line, int column) {
        return String.format("L%dC%d %s", line, column, Cell.toString(grid[column][line]));
    }

    void transform(int loc, CellOps.OpSetInt transformer, int value) {
        transform(Location.getLine(loc), Location.getCol(loc), transformer, value);
    }

    void transform(int line, int column, CellOps.OpSetInt transformer, int value) {
        // No bounds check here, unlike test.
        grid[column][line] = transformer.transform(grid[column][line], value);
    }

    void transform(int loc, CellOps.OpSetVoid... transformers) {
        transform(Location.getLine(loc), Location.getCol(loc), transformers);
    }

    /**
     * Transformers run in order on a local copy, each seeing the previous result, and the grid is
     * written once at the end.
     */
    void transform(int line, int column, CellOps.OpSetVoid... transformers) {
        int state = grid[column][line];
        for (CellOps.OpSetVoid t : transformers) {
            state = t.transform(state);
        }
        grid[column][line] = state;
    }

    int getField(int loc, CellOps.OpGetInt supplier) {
        return getField(Location.getLine(loc), Location.getCol(loc), supplier);
    }

    public int getField(int line, int column, CellOps.OpGetInt supplier) {
        return supplier.get(grid[column][line]);
    }

    boolean test(int loc, CellOps.OpGetBool predicate) {
        return test(Location.getLine(loc), Location.getCol(loc), predicate);
    }

    boolean test(int line, int column, CellOps.OpGetBool predicate) {
        // A position outside the grid reads as state 0, a bare wall, so moves off the edge test as
        // blocked.
        int state = isInside(line, column) ? grid[column][line] : 0;
        return predicate.test(state);
    }

    boolean test(int loc, CellOps.OpGetBoolParam predicate, int param) {
        return test(Location.getLine(loc), Location.getCol(loc), predicate, param);
    }

    boolean test(int line, int column, CellOps.OpGetBoolParam predicate, int param) {
        int state = isInside(line, column) ? grid[column][line] : 0;
        return predicate.test(state, param);
    }

    @Override
    public boolean isAlley(int loc) {
        return test(loc, Cell::isAlley);
    }

    @Override
    public boolean isDynamitedUnaware(int loc, int actorIndex) {
        // The short-circuit matters: Cell.isDynamitedAware throws on a non-dynamited cell, so the
        // first test guards it.
        return test(loc, Cell::isDynamitedAlley) && !test(loc, Cell::isDynamitedAware, actorIndex);
    }

    @Override
    public void setDynamitedAware(int loc, int actorIndex) {
        // Throws through Cell if the cell is not dynamited; there is no bounds check.
        transform(loc, Cell::setDynamitedAware, actorIndex);
    }
}
