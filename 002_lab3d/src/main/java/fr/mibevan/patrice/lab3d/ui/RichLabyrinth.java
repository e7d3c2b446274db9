/*
 * Turns a Labyrinth into a grid of RichLabPlace records indexed [floor][line][column]. Each record
 * carries the place kind, its direction and a PlaceMove for every Dir. The constructor fills every
 * cell through initFloor and initRichPlace, which look only at neighbours on the same floor and
 * let computePlaceMove decide how a step changes floor. Afterwards getSizes and getPlace are plain
 * lookups that no longer touch the Labyrinth.
 */
package fr.mibevan.patrice.lab3d.ui;

import fr.mibevan.patrice.lab3d.build.Dir;
import fr.mibevan.patrice.lab3d.build.LabPlace;
import fr.mibevan.patrice.lab3d.build.LabPoint;
import fr.mibevan.patrice.lab3d.build.Labyrinth;

import java.util.EnumMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A lightweight labyrinth with quick access to places.
 */
class RichLabyrinth {

    private static final Logger LOGGER = LogManager.getLogger(RichLabyrinth.class);

    private final LabPoint sizes;

    private final RichLabPlace[][][] places;

    RichLabyrinth(Labyrinth lab) {
        LOGGER.trace("entering RichLabyrinth");
        sizes = lab.getSizes();
        // Dimension order is floor, line, column; getPlace indexes in the same order and does no
        // bounds check of its own.
        places = new RichLabPlace[sizes.floor()][sizes.line()][sizes.column()];

        for (int f = sizes.floor()-1; f >= 0; --f) {
            initFloor(lab, f);
        }
        LOGGER.debug("RichLabPlace instance count {}", RichLabPlace.getInstanceCount());
        LOGGER.trace("exiting RichLabyrinth");
    }

    private void initFloor(Labyrinth lab, int f) {
        for (int l = sizes.line()-1; l >= 0; --l) {
            for (int c = sizes.column()-1; c >= 0; --c) {
                places[f][l][c] = initRichPlace(lab, f, l, c);
            }
        }
    }

    private RichLabPlace initRichPlace(Labyrinth lab, int f, int l, int c) {

        LabPlace place = lab.getPlace(f, l, c);

        EnumMap<Dir, PlaceMove> moves = new EnumMap<>(Dir.class);
        for (Dir dir : Dir.valueList()) {
            int nl = l + dir.deltaLineX();
            int nc = c + dir.deltaColumnZ();
            PlaceMove move;
            // Only neighbours on the same floor are examined, and a step that leaves the grid
            // becomes MOVE_NONE, so computePlaceMove is never called with a cell outside the grid.
            if (nl >= 0 && nl < sizes.line()
                    && nc >= 0 && nc < sizes.column()) {
                move = computePlaceMove(place, dir, lab.getPlace(f, nl, nc));
            }
            else {
                move = PlaceMove.MOVE_NONE;
            }
            moves.put(dir, move);
        }

        return RichLabPlace.getInstance(place.getKind(), place.getDir(), moves);
    }

    /**
     * A staircase is handled inside the alley branch: moving along its direction climbs, moving
     * against it stays on this floor, and moving sideways gives none. From a plain alley, a ground
     * staircase facing moveDir is entered on the same floor, a ceiling staircase facing back leads
     * down, and another alley is a same-floor step. Anything else stays MOVE_NONE.
     */
    private static PlaceMove computePlaceMove(LabPlace cur, Dir moveDir, LabPlace next) {
        PlaceMove result = PlaceMove.MOVE_NONE;
        if (cur.getKind().isAlley()) {
            if (cur.getKind().isStaircase()) {
                if (cur.getDir() == moveDir) {
                    result = PlaceMove.MOVE_UPPER_FLOOR;
                }
                else if (cur.getDir() == moveDir.opposite()) {
                    result = PlaceMove.MOVE_SAME_FLOOR;
                }
            }
            else {
                if (next.getKind().isStaircase()) {
                    if (next.getKind().isStaircaseGround() && next.getDir() == moveDir) {
                        result = PlaceMove.MOVE_SAME_FLOOR;
                    }
                    else if (next.getKind().isStaircaseCeiling() && next.getDir() == moveDir.opposite()) {
                        result = PlaceMove.MOVE_LOWER_FLOOR;
                    }
                }
                else if (next.getKind().isAlley()) {
                    result = PlaceMove.MOVE_SAME_FLOOR;
                }
            }
        }
        return result;
    }

    LabPoint getSizes() {
        return sizes;
    }

    RichLabPlace getPlace(int f, int l, int c) {
        return places[f][l][c];
    }

} // class RichLabyrinth
