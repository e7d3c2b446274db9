package fr.mibevan.patrice.lab3d.ui;

import javafx.geometry.Point3D;
import javafx.scene.shape.TriangleMesh;

/**
 * The meshes shared by all places, in place coordinates: the origin is the place centre on its
 * ground, negative Y is up, and oriented meshes are modelled along +X (WorldBuilder turns them to
 * the place direction). Each face is visible from the side its normal points to.
 */
final class Meshes {
    private static final float ROOM = WorldSizes.ALLEY_WIDTH / 2;
    private static final float ALLEY = WorldSizes.WALL_WIDTH / 2;
    private static final float CEILING = -WorldSizes.ALLEY_HEIGHT;
    private static final float BASEMENT = WorldSizes.BASEMENT_HEIGHT;
    /** The staircase tunnel rises one floor along the alley. */
    private static final float STAIRCASE_TOP = CEILING - WorldSizes.FLOOR_HEIGHT;

    private static final Point3D UP = new Point3D(0, -1, 0);
    private static final Point3D DOWN = new Point3D(0, 1, 0);

    static final TriangleMesh DEFINITIVE_ALLEY_GROUND_AND_CEILING = mesh(
            horizontal(ROOM, ROOM, 0, UP), horizontal(ROOM, ROOM, CEILING, DOWN));
    static final TriangleMesh DEFINITIVE_ALLEY_BASEMENT_TOP_AND_BOTTOM = mesh(
            horizontal(ROOM, ROOM, 0, UP), horizontal(ROOM, ROOM, BASEMENT, DOWN));
    static final TriangleMesh DEFINITIVE_ALLEY_WALL = mesh(
            quad(new Point3D(ROOM, 0, -ROOM), new Point3D(0, 0, 2 * ROOM), new Point3D(0, CEILING, 0), new Point3D(-1, 0, 0)));
    static final TriangleMesh DEFINITIVE_ALLEY_BASEMENT_SIDE = mesh(
            quad(new Point3D(ROOM, 0, -ROOM), new Point3D(0, 0, 2 * ROOM), new Point3D(0, BASEMENT, 0), new Point3D(1, 0, 0)));
    static final TriangleMesh ALLEY_GROUND_AND_CEILING = mesh(
            horizontal(ALLEY, ROOM, 0, UP), horizontal(ALLEY, ROOM, CEILING, DOWN));
    static final TriangleMesh ALLEY_BASEMENT = mesh(
            horizontal(ALLEY, ROOM, 0, UP), horizontal(ALLEY, ROOM, BASEMENT, DOWN),
            alleySide(ROOM, BASEMENT, 1), alleySide(-ROOM, BASEMENT, -1));
    static final TriangleMesh ALLEY_WALLS = mesh(alleySide(ROOM, CEILING, -1), alleySide(-ROOM, CEILING, 1));
    static final TriangleMesh STAIRCASE_ALLEY_WALLS = mesh(
            alleySide(ROOM, STAIRCASE_TOP, -1), alleySide(-ROOM, STAIRCASE_TOP, 1));

    private Meshes() {
    }

    /**
     * A quad at height y, ±halfX by ±halfZ.
     */
    private static Point3D[] horizontal(float halfX, float halfZ, float y, Point3D normal) {
        return quad(new Point3D(-halfX, y, -halfZ), new Point3D(2 * halfX, 0, 0), new Point3D(0, 0, 2 * halfZ), normal);
    }

    /**
     * A vertical quad at z along the whole alley, from the ground to height, facing zSign.
     */
    private static Point3D[] alleySide(float z, float height, int zSign) {
        return quad(new Point3D(-ALLEY, 0, z), new Point3D(2 * ALLEY, 0, 0), new Point3D(0, height, 0), new Point3D(0, 0, zSign));
    }

    /**
     * The corners origin, origin+u, origin+u+v and origin+v, ordered so that the quad faces normal.
     */
    private static Point3D[] quad(Point3D origin, Point3D u, Point3D v, Point3D normal) {
        Point3D[] corners = {origin, origin.add(u), origin.add(u).add(v), origin.add(v)};
        // A face is seen from the side towards which u × v points (right-hand rule).
        if (u.crossProduct(v).dotProduct(normal) < 0) {
            return new Point3D[]{corners[3], corners[2], corners[1], corners[0]};
        }
        return corners;
    }

    private static TriangleMesh mesh(Point3D[]... quads) {
        var mesh = new TriangleMesh();
        // The texture is stretched once over each quad.
        mesh.getTexCoords().addAll(0, 1, 1, 1, 1, 0, 0, 0);
        for (Point3D[] quad : quads) {
            int p = mesh.getPoints().size() / 3;
            for (Point3D corner : quad) {
                mesh.getPoints().addAll((float) corner.getX(), (float) corner.getY(), (float) corner.getZ());
            }
            mesh.getFaces().addAll(p, 0, p + 1, 1, p + 2, 2, p, 0, p + 2, 2, p + 3, 3);
        }
        return mesh;
    }
}
