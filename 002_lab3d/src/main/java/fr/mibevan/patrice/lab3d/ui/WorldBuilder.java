/*
 * Builds the JavaFX 3D scene of a RichLabyrinth as nested Groups: one per floor, one per line and
 * one per drawn place. Each place is wrapped in a group that WorldSizes translates to its world
 * position. The place kind chooses the geometry: definitive alleys get a horizontal mesh plus a
 * side mesh for each direction without a move, alleys and exit alleys get a ground mesh with
 * optional walls, and staircases get a sheared ground. Shapes are modelled around the place origin
 * and rotated about Y to the place direction before translation. withWalls switches every choice
 * between walled meshes and basement-only meshes.
 */
package fr.mibevan.patrice.lab3d.ui;

import fr.mibevan.patrice.lab3d.build.Dir;

import java.util.Objects;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Shear;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class WorldBuilder {
    private static final Logger LOGGER = LogManager.getLogger(WorldBuilder.class);

    /**
     * The image is resolved relative to this class, and a missing resource makes requireNonNull
     * throw while the class initializes.
     */
    private static final Image WALL_IMAGE = new Image(
            Objects.requireNonNull(WorldBuilder.class.getResource("image/brick2048.png")).toString()
            );

    private static final PhongMaterial GROUND_MATERIAL = new PhongMaterial(Color.web("#D0975C"));
    private static final PhongMaterial EXIT_MATERIAL = new PhongMaterial(Color.GOLD);
    /**
     * Only walls carry the brick texture, as a diffuse map over white; ground and exit use plain
     * colours.
     */
    private static final PhongMaterial WALL_MATERIAL = new PhongMaterial(Color.WHITE, WALL_IMAGE, null, null, null);

    private final RichLabyrinth lab;
    private final boolean withWalls;

    WorldBuilder(RichLabyrinth lab, boolean withWalls) {
        this.lab = lab;
        this.withWalls = withWalls;
    }

    Parent build() {
        long startTime = System.currentTimeMillis();
        Group group = new Group();
        for (int f = 0; f < lab.getSizes().floor(); f++) {
            group.getChildren().add(buildOneFloor(f));
        }
        long durationMs = System.currentTimeMillis() - startTime;
        LOGGER.info("World built in {} ms", durationMs);
        return group;
    }

    private Parent buildOneFloor(int f) {
        Group group = new Group();
        for (int l = 0; l < lab.getSizes().line(); l++) {
            group.getChildren().add(buildOneLine(f, l));
        }
        return group;
    }

    private Parent buildOneLine(int f, int l) {
        Group group = new Group();
        for (int c = 0; c < lab.getSizes().column(); c++) {
            Node node = buildOnePlace(f, l, c);
            // Kinds without a case in buildOnePlace give null and leave a gap, since nothing is
            // added for them.
            if (node != null) {
                group.getChildren().add(positionInWorld(f, l, c, node));
            }
        }
        return group;
    }

    private Node buildOnePlace(int f, int l, int c) {
        final Node node;
        final RichLabPlace desc = lab.getPlace(f, l, c);
        switch(desc.getKind()) {
            case DEFINITIVE_ALLEY -> node = createDefinitiveAlley(desc);
            case ALLEY -> node = createAlley(desc.getDir(), GROUND_MATERIAL);
            case ALLEY_EXIT -> node = createAlley(desc.getDir(), EXIT_MATERIAL);
            case STAIRCASE_GROUND, STAIRCASE_GROUNDCEILING -> node = createStaircase(desc.getDir());
            default -> node = null;
        }
        return node;
    }

    private static Node positionInWorld(int f, int l, int c, Node node) {
        // The extra wrapper keeps the world translation apart from any rotation already set on the
        // inner group, so the rotation happens about the place origin first.
        Group result = new Group(node);
        result.setTranslateX(WorldSizes.lineCenterToX(l));
        result.setTranslateY(WorldSizes.floorGroundToY(f));
        result.setTranslateZ(WorldSizes.columnCenterToZ(c));
        return result;
    }

    /*
     * Creates an alley.
     */
    private Node createDefinitiveAlley(RichLabPlace desc) {
        MeshView horizontal = new MeshView(
                withWalls ? Meshes.DEFINITIVE_ALLEY_GROUND_AND_CEILING : Meshes.DEFINITIVE_ALLEY_BASEMENT_TOP_AND_BOTTOM
        );
        horizontal.setMaterial(GROUND_MATERIAL);
        horizontal.setDrawMode(DrawMode.FILL);
        Group rotGroup = new Group(horizontal);

        for (Dir dir : Dir.valueList()) {
            // A side is drawn wherever no move exists, which includes each edge of the grid, since
            // RichLabyrinth marks out-of-range steps MOVE_NONE.
            if (desc.getMove(dir) == PlaceMove.MOVE_NONE) {
                MeshView side = new MeshView(
                        withWalls ? Meshes.DEFINITIVE_ALLEY_WALL : Meshes.DEFINITIVE_ALLEY_BASEMENT_SIDE
                        );
                side.setMaterial(withWalls ? WALL_MATERIAL : GROUND_MATERIAL);
                side.setDrawMode(DrawMode.FILL);
                // Each side view gets its own rotation, so one shared mesh serves all directions.
                side.getTransforms().add(new Rotate(-dir.angle(), 0, 0, 0, Rotate.Y_AXIS));
                rotGroup.getChildren().add(side);
            }
        }
        return rotGroup;
    }

    /*
     * Creates an alley.
     */
    private Node createAlley(Dir dir, Material groundMaterial) {
        MeshView horizontal = new MeshView(withWalls ? Meshes.ALLEY_GROUND_AND_CEILING : Meshes.ALLEY_BASEMENT);
        horizontal.setMaterial(groundMaterial);
        horizontal.setDrawMode(DrawMode.FILL);
        Group rotGroup = new Group(horizontal);

        if (withWalls) {
            MeshView twoWalls = new MeshView(Meshes.ALLEY_WALLS);
            twoWalls.setMaterial(WALL_MATERIAL);
            twoWalls.setDrawMode(DrawMode.FILL);
            rotGroup.getChildren().add(twoWalls);
        }
        // The rotation goes on the group so the ground and both walls turn together to the alley
        // direction.
        rotGroup.getTransforms().add(new Rotate(-dir.angle(), 0, 0, 0, Rotate.Y_AXIS));
        return rotGroup;
    }

    /*
     * Creates a staircase.
     */
    private Node createStaircase(Dir dir) {
        MeshView horizontal = new MeshView(withWalls ? Meshes.ALLEY_GROUND_AND_CEILING : Meshes.ALLEY_BASEMENT);
        horizontal.setMaterial(GROUND_MATERIAL);
        horizontal.setDrawMode(DrawMode.FILL);
        // A shear with y factor -0.625 and pivot x -2 adds -0.625·(x + 2) to y. That is zero at x
        // = -2 and -2.5 at x = 2, which is exactly FLOOR_HEIGHT upward in this y-down frame,
        // turning the flat ground into a ramp.
        horizontal.getTransforms().add(new Shear(0, -0.625, -2, 0));
        Group rotGroup = new Group(horizontal);

        if (withWalls) {
            MeshView twoWalls = new MeshView(Meshes.STAIRCASE_ALLEY_WALLS);
            twoWalls.setMaterial(WALL_MATERIAL);
            twoWalls.setDrawMode(DrawMode.FILL);
            rotGroup.getChildren().add(twoWalls);
        }

        rotGroup.getTransforms().add(new Rotate(-dir.angle(), 0, 0, 0, Rotate.Y_AXIS));
        return rotGroup;
    }
}
