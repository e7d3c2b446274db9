package fr.mibevan.patrice.lab3d.ui;

import fr.mibevan.patrice.lab3d.build.Dir;
import fr.mibevan.patrice.lab3d.build.LabPoint;
import fr.mibevan.patrice.lab3d.build.PlaceKind;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.Node;

/**
 * Walks the camera man through the labyrinth from the keys held on the 3D view: forward and back
 * at the chosen speed (units per second), turning left and right, kept off the walls, up and down
 * the staircases, until the exit is entered.
 */
class Mover {

    /** Longest move done at once, well under the camera man radius, so no wall is crossed. */
    private static final double MAX_STEP = 0.1;
    /** Degrees turned per second for one unit of speed: a quarter turn a second at speed 3. */
    private static final double TURN_RATE = 30;
    private static final double STAIR_SLOPE = WorldSizes.FLOOR_HEIGHT / WorldSizes.WALL_WIDTH;

    private final RichLabyrinth lab;
    private final LabPoint initialPos;
    private final CameraMan cameraMan;
    private final Node root3d;
    private final ReadOnlyObjectProperty<Double> speedProperty;

    private KeyboardManager keyboardManager;
    private long previousNow;
    private int floor;
    private int line;
    private int column;
    private double x;
    private double z;
    /** 0 looks along +Z, 90 along +X. */
    private double yaw;

    /**
     * Runs on the build's worker thread, so the scene is left alone until the first frame.
     */
    Mover(RichLabyrinth lab, LabPoint initialPos, CameraMan cameraMan, Node root3d,
          ReadOnlyObjectProperty<Double> speedProperty) {
        this.lab = lab;
        this.initialPos = initialPos;
        this.cameraMan = cameraMan;
        this.root3d = root3d;
        this.speedProperty = speedProperty;
    }

    /**
     * Moves the camera man for the time elapsed since the previous frame.
     *
     * @param now the frame time in nanoseconds
     * @return false once the exit is entered
     */
    boolean animate(long now) {
        if (keyboardManager == null) {
            start();
            previousNow = now;
        }
        double distance = speedProperty.getValue() * (now - previousNow) / 1e9;
        previousNow = now;
        keyboardManager.getRotateAction().ifPresent(
                action -> yaw += (action == UserAction.LEFT ? -TURN_RATE : TURN_RATE) * distance);
        keyboardManager.getTranslateAction().ifPresent(
                action -> walk(action == UserAction.FORWARD ? distance : -distance));
        placeCamera();
        return lab.getPlace(floor, line, column).getKind() != PlaceKind.ALLEY_EXIT;
    }

    /**
     * Stands in the start room, facing its first opening, so that a replay starts alike.
     */
    private void start() {
        keyboardManager = new KeyboardManager(root3d);
        floor = initialPos.floor();
        line = initialPos.line();
        column = initialPos.column();
        x = WorldSizes.lineCenterToX(line);
        z = WorldSizes.columnCenterToZ(column);
        var place = lab.getPlace(floor, line, column);
        yaw = Dir.valueList().stream().filter(d -> place.getMove(d) != PlaceMove.MOVE_NONE).findFirst()
                .map(d -> 90.0 - d.angle()).orElse(0.0);
    }

    private void walk(double distance) {
        int steps = (int) Math.ceil(Math.abs(distance) / MAX_STEP);
        double dx = Math.sin(Math.toRadians(yaw)) * distance / steps;
        double dz = Math.cos(Math.toRadians(yaw)) * distance / steps;
        for (int i = 0; i < steps; i++) {
            x += dx;
            z += dz;
            collide();
        }
    }

    /**
     * Keeps the camera man off the closed sides of its place and off the pillar corners, then
     * moves it to the neighbour whose side it has crossed.
     */
    private void collide() {
        var place = lab.getPlace(floor, line, column);
        double minX = WorldSizes.lineCenterToX(line) - halfWidth(line);
        double maxX = WorldSizes.lineCenterToX(line) + halfWidth(line);
        double minZ = WorldSizes.columnCenterToZ(column) - halfWidth(column);
        double maxZ = WorldSizes.columnCenterToZ(column) + halfWidth(column);
        x = keepOff(x, minX, maxX, place.getMove(Dir.LINE_MINUS_X), place.getMove(Dir.LINE_PLUS_X));
        z = keepOff(z, minZ, maxZ, place.getMove(Dir.COLUMN_MINUS_Z), place.getMove(Dir.COLUMN_PLUS_Z));
        for (double cornerX : new double[]{minX, maxX}) {
            for (double cornerZ : new double[]{minZ, maxZ}) {
                double distance = Math.hypot(x - cornerX, z - cornerZ);
                if (distance < WorldSizes.CAMERAMAN_RADIUS && distance > 0) {
                    x = cornerX + (x - cornerX) * WorldSizes.CAMERAMAN_RADIUS / distance;
                    z = cornerZ + (z - cornerZ) * WorldSizes.CAMERAMAN_RADIUS / distance;
                }
            }
        }
        Dir crossed = x < minX ? Dir.LINE_MINUS_X : x > maxX ? Dir.LINE_PLUS_X
                : z < minZ ? Dir.COLUMN_MINUS_Z : z > maxZ ? Dir.COLUMN_PLUS_Z : null;
        if (crossed != null) {
            switch (place.getMove(crossed)) {
                case MOVE_UPPER_FLOOR -> floor++;
                case MOVE_LOWER_FLOOR -> floor--;
                default -> { }
            }
            line += crossed.deltaLineX();
            column += crossed.deltaColumnZ();
        }
    }

    /**
     * Odd indices are rooms, 2 wide; even ones are alleys, 4 long.
     */
    private static double halfWidth(int index) {
        return ((index & 1) == 1 ? WorldSizes.ALLEY_WIDTH : WorldSizes.WALL_WIDTH) / 2;
    }

    private static double keepOff(double value, double min, double max, PlaceMove minMove, PlaceMove maxMove) {
        double result = value;
        if (minMove == PlaceMove.MOVE_NONE) {
            result = Math.max(result, min + WorldSizes.CAMERAMAN_RADIUS);
        }
        if (maxMove == PlaceMove.MOVE_NONE) {
            result = Math.min(result, max - WorldSizes.CAMERAMAN_RADIUS);
        }
        return result;
    }

    /**
     * The eye stays at the same height above the ground, which rises along a staircase.
     */
    private void placeCamera() {
        var place = lab.getPlace(floor, line, column);
        double y = WorldSizes.floorCenterToY(floor);
        if (place.getKind().isStaircaseGround()) {
            var dir = place.getDir();
            double along = (x - WorldSizes.lineCenterToX(line)) * dir.deltaLineX()
                    + (z - WorldSizes.columnCenterToZ(column)) * dir.deltaColumnZ();
            y -= STAIR_SLOPE * (along + WorldSizes.WALL_WIDTH / 2);
        }
        cameraMan.getTranslate().setX(x);
        cameraMan.getTranslate().setY(y);
        cameraMan.getTranslate().setZ(z);
        cameraMan.getRotate().setAngle(yaw);
    }
}
