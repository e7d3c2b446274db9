/*
 * A background Task that produces a ready Game. It either generates a new labyrinth of the
 * requested size and picks a random start cell, or reuses a given labyrinth and start. It then
 * builds the 3D world, using the wall option as read at run time, and wraps everything in a Game,
 * whose constructor starts its timer.
 */
package fr.mibevan.patrice.lab3d.ui;

import fr.mibevan.patrice.lab3d.build.LabPoint;
import fr.mibevan.patrice.lab3d.build.LabyrinthBuilder;

import java.util.Random;

import javafx.concurrent.Task;
import javafx.scene.Parent;

class GameBuilder extends Task<Game> {

    private final int size;
    private final Lab3dApplication app;
    private final Random random = new Random();
    private RichLabyrinth lab = null;
    private LabPoint initialPos = null;

    GameBuilder(Lab3dApplication app, int size) {
        this.size = size;
        this.app = app;
    }

    /**
     * size is taken from the application only to fill the field; call skips generation because lab
     * is already set.
     */
    GameBuilder(Lab3dApplication app, RichLabyrinth lab, LabPoint initialPos) {
        this.lab = lab;
        this.initialPos = initialPos;
        this.size = app.getSize();
        this.app = app;
    }

    @Override
    protected Game call() {
        boolean withWalls = app.isWithWall();
        if (lab == null) {
            lab = new RichLabyrinth(new LabyrinthBuilder(size).getLabyrinth());
            initialPos = getRandomLocation();
        }

        var builder = new WorldBuilder(lab, withWalls);
        Parent world = builder.build();

        return new Game(lab, initialPos, world, app);
    }

    private LabPoint getRandomLocation() {
        var sizes = lab.getSizes();
        // Floor index in 0 to floor() - 1.
        var floor = random.nextInt(sizes.floor());
        // Gives only odd indices: with line() = 11, nextInt(5) yields 0..4, giving 1, 3, 5, 7 or
        // 9. A size under 2 makes nextInt(0) throw IllegalArgumentException.
        var line = 2 * random.nextInt(sizes.line() / 2) + 1;
        var col = 2 * random.nextInt(sizes.column() / 2) + 1;
        return new LabPoint(floor, line, col);
    }
}
