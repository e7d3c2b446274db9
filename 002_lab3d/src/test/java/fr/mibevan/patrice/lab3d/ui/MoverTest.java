/*
 * Drives a Mover over a size-2 labyrinth without a real clock. frame advances a nanosecond counter
 * and calls animate, hold presses a key on root3d, runs a single frame of the given length and
 * releases it, and the camera man's translate and rotate are read back to check walking, wall
 * stops, staircases and the speed property. face turns the camera toward a Dir with the turn keys
 * before each move. The static helpers findPlace, next, explore and pathToExit find places and a
 * breadth-first route through the labyrinth's moves, and RichLabyrinthTest uses them too.
 */
package fr.mibevan.patrice.lab3d.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.lab3d.build.Dir;
import fr.mibevan.patrice.lab3d.build.LabPoint;
import fr.mibevan.patrice.lab3d.build.LabyrinthBuilder;
import fr.mibevan.patrice.lab3d.build.PlaceKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Group;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class MoverTest {

    /**
     * Tolerance for comparing camera coordinates, which are doubles.
     */
    private static final double EPSILON = 1e-6;

    private final RichLabyrinth lab = new RichLabyrinth(new LabyrinthBuilder(2).getLabyrinth());
    private final Group root3d = new Group();
    private final CameraMan cameraMan = new CameraMan();
    /**
     * The mover reads this property; at 3.0 a one-second frame covers three world units, half the
     * six from one room centre to the next.
     */
    private final SimpleObjectProperty<Double> speed = new SimpleObjectProperty<>(3.0);
    private Mover mover;
    /**
     * One second in nanoseconds; frame only adds to it, so animate always sees growing timestamps.
     */
    private long now = 1_000_000_000L;

    @Test
    void walksFromTheStartToTheExitAlongTheKeys() {
        var start = new LabPoint(0, 1, 1);
        var path = pathToExit(lab, start);
        startAt(start);
        // The last direction leads into the exit and is handled after the loop, where animate must
        // return false.
        for (int i = 0; i < path.size() - 1; i++) {
            face(path.get(i));
            // Two seconds at speed 3: the six units from a room centre to the next one.
            assertTrue(hold(KeyCode.Z, 2.0));
        }
        face(path.getLast());
        // UP moves forward as Z does; one second at speed 3 covers the three units into the exit.
        assertFalse(hold(KeyCode.UP, 1.0), "the exit ends the walk");
    }

    @Test
    void aWallStopsTheWalker() {
        var start = new LabPoint(0, 1, 1);
        startAt(start);
        // The first direction out of room (0,1,1) that is a wall; orElseThrow fails the test if
        // the room has none.
        var closed = Dir.valueList().stream()
                .filter(d -> lab.getPlace(0, 1, 1).getMove(d) == PlaceMove.MOVE_NONE).findFirst().orElseThrow();
        face(closed);
        hold(KeyCode.Z, 2.0);
        // Projects the displacement from the room centre onto the closed direction, using its line
        // and column deltas as unit components, so along is the distance walked toward the wall.
        double along = (x() - WorldSizes.lineCenterToX(1)) * closed.deltaLineX()
                + (z() - WorldSizes.columnCenterToZ(1)) * closed.deltaColumnZ();
        // The camera stops with its radius touching the wall: half the alley width minus that
        // radius from the centre.
        assertEquals(WorldSizes.ALLEY_WIDTH / 2 - WorldSizes.CAMERAMAN_RADIUS, along, EPSILON);
    }

    @Test
    void aStaircaseLeadsUpAlongItsRampAndBackDown() {
        var stair = findPlace(lab, PlaceKind.STAIRCASE_GROUND, PlaceKind.STAIRCASE_GROUNDCEILING);
        var dir = lab.getPlace(stair.floor(), stair.line(), stair.column()).getDir();
        int f = stair.floor();
        // Starts in the room just before the staircase, one cell against its direction, so one
        // second at speed 3 reaches the staircase centre and two seconds the room beyond it on
        // floor f + 1.
        startAt(new LabPoint(f, stair.line() - dir.deltaLineX(), stair.column() - dir.deltaColumnZ()));
        face(dir);
        hold(KeyCode.Z, 1.0);
        // At the staircase centre the ground has risen half a floor.
        assertEquals(WorldSizes.floorCenterToY(f) - WorldSizes.FLOOR_HEIGHT / 2, cameraMan.getTranslate().getY(), EPSILON);
        hold(KeyCode.Z, 1.0);
        assertEquals(WorldSizes.floorCenterToY(f + 1), cameraMan.getTranslate().getY(), EPSILON);
        face(dir.opposite());
        // Two seconds back along the opposite direction must retrace the ramp and land on the
        // starting room centre at floor f.
        hold(KeyCode.Z, 2.0);
        assertEquals(WorldSizes.floorCenterToY(f), cameraMan.getTranslate().getY(), EPSILON);
        assertEquals(WorldSizes.lineCenterToX(stair.line() - dir.deltaLineX()), x(), EPSILON);
        assertEquals(WorldSizes.columnCenterToZ(stair.column() - dir.deltaColumnZ()), z(), EPSILON);
    }

    @Test
    void theSpeedIsReadAtEachFrame() {
        startAt(new LabPoint(0, 1, 1));
        double x0 = x();
        double z0 = z();
        press(KeyCode.Z);
        frame(0.5);
        speed.set(1.0);
        frame(0.5);
        release(KeyCode.Z);
        // Half a second at 3 and half a second at 1 give 1.5 + 0.5 = 2 units; a speed read only
        // once would give 3.
        assertEquals(3 * 0.5 + 1 * 0.5, Math.hypot(x() - x0, z() - z0), EPSILON);
    }

    private void startAt(LabPoint start) {
        mover = new Mover(lab, start, cameraMan, root3d, speed);
        // A zero-length first frame must keep the walk going and place the camera on the start
        // room centre.
        assertTrue(frame(0));
        assertEquals(WorldSizes.lineCenterToX(start.line()), x(), EPSILON);
        assertEquals(WorldSizes.floorCenterToY(start.floor()), cameraMan.getTranslate().getY(), EPSILON);
    }

    private double x() {
        return cameraMan.getTranslate().getX();
    }

    private double z() {
        return cameraMan.getTranslate().getZ();
    }

    private boolean frame(double seconds) {
        // Seconds become nanoseconds, rounded, e.g. 0.5 gives 500000000.
        now += Math.round(seconds * 1e9);
        return mover.animate(now);
    }

    private void press(KeyCode code) {
        // Keys are fired at root3d, the node handed to the Mover.
        root3d.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    }

    private void release(KeyCode code) {
        root3d.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
    }

    /**
     * The whole duration runs in one animate call while the key is down; the result is what
     * animate returns.
     */
    private boolean hold(KeyCode code, double seconds) {
        press(code);
        boolean result = frame(seconds);
        release(code);
        return result;
    }

    /**
     * Turns a quarter turn a second at speed 3: yaw 0 looks along +Z, 90 along +X.
     */
    private void face(Dir dir) {
        // right is how far the yaw is past the target yaw of 90 minus the direction's angle, in
        // whole degrees modulo 360; e.g. yaw 0 and angle 90 give 0, so no key is held.
        double yaw = cameraMan.getRotate().getAngle();
        long right = Math.floorMod(Math.round(yaw - (90 - dir.angle())), 360);
        // The final assertion needs Q to lower the yaw by 90 in one second, D to raise it by 90,
        // and RIGHT held two seconds to turn 180.
        if (right == 90) {
            hold(KeyCode.Q, 1.0);
        } else if (right == 270) {
            hold(KeyCode.D, 1.0);
        } else if (right == 180) {
            hold(KeyCode.RIGHT, 2.0);
        }
        assertEquals(0, Math.floorMod(Math.round(cameraMan.getRotate().getAngle() - (90 - dir.angle())), 360));
    }

    /**
     * Scans floors, then lines, then columns, and returns the first place of any given kind; fails
     * the test when none exists.
     */
    static LabPoint findPlace(RichLabyrinth lab, PlaceKind... kinds) {
        var sizes = lab.getSizes();
        for (int f = 0; f < sizes.floor(); f++) {
            for (int l = 0; l < sizes.line(); l++) {
                for (int c = 0; c < sizes.column(); c++) {
                    if (List.of(kinds).contains(lab.getPlace(f, l, c).getKind())) {
                        return new LabPoint(f, l, c);
                    }
                }
            }
        }
        throw new AssertionError("no place of kinds " + List.of(kinds));
    }

    /**
     * The place reached from p in dir, or null when the move is closed.
     */
    static LabPoint next(RichLabyrinth lab, LabPoint p, Dir dir) {
        // MIN_VALUE marks a closed move; otherwise the floor change is added to the direction's
        // line and column deltas through LabPoint.add.
        int df = switch (lab.getPlace(p.floor(), p.line(), p.column()).getMove(dir)) {
            case MOVE_NONE -> Integer.MIN_VALUE;
            case MOVE_SAME_FLOOR -> 0;
            case MOVE_UPPER_FLOOR -> 1;
            case MOVE_LOWER_FLOOR -> -1;
        };
        return df == Integer.MIN_VALUE ? null : p.add(df, dir.deltaLineX(), dir.deltaColumnZ());
    }

    /**
     * The rooms reached from start, each with the direction taken to reach it; the exit is mapped
     * too, under the room it opens on.
     */
    static Map<LabPoint, List<Dir>> explore(RichLabyrinth lab, LabPoint start) {
        // Breadth-first search where each step crosses two cells: from a room into the cell beside
        // it, then on in the same direction into the next room. The path stored for a target is
        // the one found first, so it has the fewest steps.
        Map<LabPoint, List<Dir>> paths = new HashMap<>();
        paths.put(start, List.of());
        var queue = new ArrayDeque<LabPoint>(List.of(start));
        while (!queue.isEmpty()) {
            var room = queue.poll();
            for (Dir dir : Dir.valueList()) {
                var between = next(lab, room, dir);
                if (between == null) {
                    continue;
                }
                // Each neighbour gets its own copy of the room's path plus the direction taken.
                var path = new ArrayList<>(paths.get(room));
                path.add(dir);
                var place = lab.getPlace(between.floor(), between.line(), between.column());
                // The exit ends a path in the cell beside the room; any other cell is crossed, and
                // a closed second move gives null.
                var target = place.getKind() == PlaceKind.ALLEY_EXIT ? between : next(lab, between, dir);
                // putIfAbsent keeps the first path to a target; the exit is recorded but never
                // queued, as nothing leads on from it.
                if (target != null && paths.putIfAbsent(target, path) == null && target != between) {
                    queue.add(target);
                }
            }
        }
        return paths;
    }

    /**
     * Returns null when the exit is not reachable from start.
     */
    static List<Dir> pathToExit(RichLabyrinth lab, LabPoint start) {
        var exit = findPlace(lab, PlaceKind.ALLEY_EXIT);
        return explore(lab, start).get(exit);
    }
}
