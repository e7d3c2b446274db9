/*
 * Checks a size-3 labyrinth through the shape its places take as RichLabPlace objects. Every
 * definitive alley and the exit must be reachable from (0,1,1) with MoverTest.explore, and there
 * must be exactly one exit. The first staircase found must climb along its direction and be
 * entered from the floor above against it. RichLabPlace.getInstance must hand out one shared
 * instance per kind, direction and moves, copying the caller's map.
 */
package fr.mibevan.patrice.lab3d.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.mibevan.patrice.lab3d.build.Dir;
import fr.mibevan.patrice.lab3d.build.LabPoint;
import fr.mibevan.patrice.lab3d.build.LabyrinthBuilder;
import fr.mibevan.patrice.lab3d.build.PlaceKind;

import java.util.EnumMap;

import org.junit.jupiter.api.Test;

class RichLabyrinthTest {

    private final RichLabyrinth lab = new RichLabyrinth(new LabyrinthBuilder(3).getLabyrinth());

    @Test
    void everyRoomReachesTheOnlyExit() {
        var sizes = lab.getSizes();
        int exits = 0;
        // The keys are every room reached and the exit; the paths themselves are not used here.
        var reached = MoverTest.explore(lab, new LabPoint(0, 1, 1));
        for (int f = 0; f < sizes.floor(); f++) {
            for (int l = 0; l < sizes.line(); l++) {
                for (int c = 0; c < sizes.column(); c++) {
                    var kind = lab.getPlace(f, l, c).getKind();
                    if (kind == PlaceKind.ALLEY_EXIT) {
                        exits++;
                    }
                    // Only these kinds are checked, as explore records only the rooms it lands on
                    // and the exit.
                    if (kind == PlaceKind.DEFINITIVE_ALLEY || kind == PlaceKind.ALLEY_EXIT) {
                        assertEquals(true, reached.containsKey(new LabPoint(f, l, c)), "unreached " + f + "," + l + "," + c);
                    }
                }
            }
        }
        assertEquals(1, exits);
    }

    @Test
    void aStaircaseClimbsAlongItsDirectionAndIsEnteredFromAboveAgainstIt() {
        var stair = MoverTest.findPlace(lab, PlaceKind.STAIRCASE_GROUND, PlaceKind.STAIRCASE_GROUNDCEILING);
        var place = lab.getPlace(stair.floor(), stair.line(), stair.column());
        var dir = place.getDir();
        // Along its direction the staircase goes up, back against it stays on the floor, and both
        // sides are closed.
        assertEquals(PlaceMove.MOVE_UPPER_FLOOR, place.getMove(dir));
        assertEquals(PlaceMove.MOVE_SAME_FLOOR, place.getMove(dir.opposite()));
        assertEquals(PlaceMove.MOVE_NONE, place.getMove(dir.nextLeft()));
        assertEquals(PlaceMove.MOVE_NONE, place.getMove(dir.nextLeft().opposite()));

        // above is the cell straight over the staircase; upperRoom is one cell further along the
        // direction on that upper floor.
        var above = lab.getPlace(stair.floor() + 1, stair.line(), stair.column());
        var upperRoom = lab.getPlace(stair.floor() + 1, stair.line() + dir.deltaLineX(), stair.column() + dir.deltaColumnZ());
        // From the upper room, walking against the staircase direction leads down to the floor
        // below.
        assertEquals(PlaceMove.MOVE_LOWER_FLOOR, upperRoom.getMove(dir.opposite()));
        // The ceiling half is only a hole: nothing leaves it.
        if (above.getKind() == PlaceKind.STAIRCASE_CEILING) {
            Dir.valueList().forEach(d -> assertEquals(PlaceMove.MOVE_NONE, above.getMove(d)));
        }
    }

    @Test
    void placesWithTheSameMovesShareOneInstance() {
        // All four moves closed; later changes to this map must not reach the instance already
        // made from it.
        var moves = new EnumMap<Dir, PlaceMove>(Dir.class);
        Dir.valueList().forEach(d -> moves.put(d, PlaceMove.MOVE_NONE));
        var first = RichLabPlace.getInstance(PlaceKind.DEFINITIVE_ALLEY, Dir.LINE_PLUS_X, moves);
        moves.put(Dir.LINE_PLUS_X, PlaceMove.MOVE_SAME_FLOOR);
        var second = RichLabPlace.getInstance(PlaceKind.DEFINITIVE_ALLEY, Dir.LINE_PLUS_X, moves);

        // One move differs, so the keys differ and the instances too.
        assertNotSame(first, second);
        assertEquals(PlaceMove.MOVE_NONE, first.getMove(Dir.LINE_PLUS_X), "the map is copied");
        // A new map with equal content builds an equal key, since the key list compares the copied
        // EnumMap by value, so the second instance is returned again.
        assertSame(second, RichLabPlace.getInstance(PlaceKind.DEFINITIVE_ALLEY, Dir.LINE_PLUS_X, new EnumMap<>(moves)));
    }
}
