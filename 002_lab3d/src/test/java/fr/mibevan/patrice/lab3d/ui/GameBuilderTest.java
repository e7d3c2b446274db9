/*
 * Starts the JavaFX toolkit, creates the application on the FX thread, and checks what GameBuilder
 * produces. A size-3 game has 3 floors and 7 lines and, with the wall box unticked, draws exactly
 * three floor-slab meshes. A replay built from that game's labyrinth and initial position reuses
 * both objects. A world built directly with WorldBuilder and true must then contain the wall
 * meshes, and meshesOf gathers the meshes of a scene graph for these checks.
 */
package fr.mibevan.patrice.lab3d.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.mibevan.patrice.lab3d.build.LabyrinthBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;

import org.junit.jupiter.api.Test;

class GameBuilderTest {

    @Test
    void aNewLabyrinthOfTheChosenSizeIsShownAndCanBeReplayed() throws Exception {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running, so each
            // test in the same JVM can call it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        // The application is built on the FX thread through runLater, and get waits at most ten
        // seconds, throwing TimeoutException past that.
        var creation = new FutureTask<>(Lab3dApplication::new);
        Platform.runLater(creation);
        var app = creation.get(10, TimeUnit.SECONDS);

        try (var game = new GameBuilder(app, 3).call()) {
            assertEquals(3, game.getLabyrinth().getSizes().floor());
            assertEquals(7, game.getLabyrinth().getSizes().line());
            // The wall box is unticked: only the floor slabs are drawn.
            var meshes = meshesOf(game.getWorld(), new HashSet<>());
            // Set equality: any other mesh, such as a wall, would fail the test.
            assertEquals(Set.of(Meshes.DEFINITIVE_ALLEY_BASEMENT_TOP_AND_BOTTOM, Meshes.DEFINITIVE_ALLEY_BASEMENT_SIDE,
                    Meshes.ALLEY_BASEMENT), meshes);

            // assertSame requires the very same labyrinth and start objects, not equal copies.
            try (var replay = new GameBuilder(app, game.getLabyrinth(), game.getInitialPos()).call()) {
                assertSame(game.getLabyrinth(), replay.getLabyrinth());
                assertSame(game.getInitialPos(), replay.getInitialPos());
            }
        }
        // Only containsAll is checked, so further meshes may be present; the failure message lists
        // the meshes found.
        var walls = meshesOf(new WorldBuilder(new RichLabyrinth(new LabyrinthBuilder(2).getLabyrinth()), true).build(), new HashSet<>());
        assertTrue(walls.containsAll(Set.of(Meshes.DEFINITIVE_ALLEY_WALL, Meshes.ALLEY_WALLS,
                Meshes.STAIRCASE_ALLEY_WALLS, Meshes.ALLEY_GROUND_AND_CEILING)), walls.toString());
    }

    /**
     * Walks the tree depth first: a MeshView adds its mesh, a Parent recurses into its children,
     * and any other node adds nothing. A mesh shared by many views is kept once, and the given set
     * is filled and returned.
     */
    private static Set<Mesh> meshesOf(Node node, Set<Mesh> meshes) {
        if (node instanceof MeshView view) {
            meshes.add(view.getMesh());
        } else if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> meshesOf(child, meshes));
        }
        return meshes;
    }
}
