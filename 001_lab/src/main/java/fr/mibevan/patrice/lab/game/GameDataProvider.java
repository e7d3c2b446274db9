/*
 * Builds a new game's data off the UI thread as a JavaFX Task. call generates a labyrinth two
 * cells smaller than the grid in each dimension and copies it into cells. It then places the door,
 * the gadgets and the actors, in that order, and returns them together. Progress goes through
 * setGameProgress: labyrinth generation maps to 0–94%, cell creation reaches 99% and placement
 * 100%. Each progress report also checks for cancellation and aborts by throwing. Placement uses
 * odd cell coordinates and shares one Random for gadgets and actors.
 */
package fr.mibevan.patrice.lab.game;

import fr.mibevan.patrice.lab.build.LabFactory;
import fr.mibevan.patrice.lab.build.Labyrinth;
import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorType;
import fr.mibevan.patrice.lab.config.ActorsConfig;
import fr.mibevan.patrice.lab.config.CoreConfig;
import fr.mibevan.patrice.lab.config.PlayCommand;
import fr.mibevan.patrice.lab.walk.Location;

import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class GameDataProvider extends Task<GameData> {
    private static final Logger LOGGER = LogManager.getLogger(GameDataProvider.class);

    private final CoreConfig coreConfig;
    private final ActorsConfig actorsConfig;
    private final int lineCount;
    private final int colCount;

    private final Random random = new Random();

    GameDataProvider(CoreConfig coreConfig, ActorsConfig actorsConfig, int lineCount, int colCount) {
        this.coreConfig = coreConfig;
        this.actorsConfig = actorsConfig;
        this.lineCount = lineCount;
        this.colCount = colCount;
    }

    @Override
    protected GameData call() {
        LOGGER.trace("Entering doInBackground");
        long startTime = System.nanoTime();
        final int difficulty = coreConfig.getMovingDifficulty();
        // At maximum difficulty the coefficient is 0; otherwise it shrinks as difficulty grows,
        // e.g. difficulty 10 gives exp(-3) ≈ 0.0498.
        final float easierCoef = difficulty == CoreConfig.MAX_MOVING_DIFF ? 0 : (float) Math.exp(-2 - 0.1 * difficulty);
        // The factory's progress p is scaled by 0.94, so generation fills 0–94%; e.g. p = 50
        // reports 47.
        final Labyrinth lab = new LabFactory(lineCount - 2, colCount - 2, easierCoef)
                .newInstance(
                        p -> setGameProgress(Math.round(p * 0.94f)), 0);
        final int labReachedProgress = 94;
        setGameProgress(labReachedProgress);
        LOGGER.info("Progress {}% after {}ns : Labyrinth created", labReachedProgress,
                System.nanoTime() - startTime);

        final Cells cells = createCells(lab);
        final int cellsReachedProgress = 99;
        setGameProgress(cellsReachedProgress);
        LOGGER.info("Progress {}% after {}ns : cells created", cellsReachedProgress,
                System.nanoTime() - startTime);
        // Gadgets are placed before actors so the actor loop can avoid gadgeted alleys.
        final int doorLocation = createDoor(cells);
        createAllGadgets(cells);
        final Actors actors = createActors(cells);
        final int finalProgress = 100;
        setGameProgress(finalProgress);
        LOGGER.info("Progress {}% after {}ns : door, gadgets and actors created", finalProgress,
                System.nanoTime() - startTime);
        LOGGER.trace("Exiting doInBackground");
        return new GameData(cells, doorLocation, actors);
    }

    private Cells createCells(Labyrinth lab) {
        final Cells cells = new Cells(lineCount, colCount);
        cells.initialize(lab);
        return cells;
    }

    private int createDoor(Cells cells) {
        // The bitwise OR forces an odd line, e.g. lineCount 20 or 21 gives 10 | 1 = 11.
        final int doorLine = lineCount / 2 | 1;
        final int doorCol = colCount - 2;
        cells.transform(doorLine, doorCol, Cell::setGadgetNumber, Gadget.DOOR.getIndex());
        return Location.getLocation(doorLine, doorCol);
    }

    private void createAllGadgets(Cells cells) {
        // With frequency 100 on a 21×21 grid: 100/2000 × 10.5 × 8.5 = 4.4625 gadgets in all.
        final double gadgetCount =
                coreConfig.getGadgetFrequency() / 2000. * (lineCount / 2.) * (colCount / 2. - 2.);
        final double boxed = coreConfig.getBoxedGadget() / 100.;
        final double[] gadgetProportions = coreConfig.getGadgetProportions();
        int i = 0;
        // Proportions are indexed in step with INTERESTING_GADGETS, so the array needs at least as
        // many entries. Plain and boxed counts are rounded separately, e.g. 4.4625 with 25% boxed
        // gives 3 plain and 1 boxed.
        for (final Gadget gadget : Gadget.INTERESTING_GADGETS) {
            final double count = gadgetCount * gadgetProportions[i];
            createGadgets(cells, (int) Math.round(count * (1 - boxed)), gadget);
            createGadgets(cells, (int) Math.round(count * boxed), gadget.getBoxedGadget());
            ++i;
        }
    }

    private void createGadgets(final Cells cells, int count, Gadget gadget) {
        int line;
        int col;
        // Runs exactly count times; a zero or negative count places nothing.
        while (--count >= 0) {
            // find a new appropriate place ; say we stop in case of failure
            int remainingTryCount = 100;
            do {
                --remainingTryCount;
                // NB : cell coordinates are odd (2*n+1)
                line = random.nextInt(lineCount / 2) * 2 + 1;
                // For colCount 21, nextInt(8) gives columns 3..17, leaving out column 1 and
                // colCount-2, where actors start. nextInt throws if colCount/2 is not above 2.
                col = random.nextInt(colCount / 2 - 2) * 2 + 3;
            } while (remainingTryCount > 0 && cells.test(line, col, Cell::isGadgetedAlley));

            // set the gadget in this place (even if we failed to find an empty space)
            cells.transform(line, col, Cell::setGadgetNumber, gadget.getIndex());
        }
    }

    private Actors createActors(Cells cells) {
        final Actors actors = new Actors(actorsConfig);
        for (final ActorConfig actorConfig : actorsConfig) {
            // Such actors get no cell and no Actor entry.
            if (actorConfig.getPlayCommand() == PlayCommand.NO_PLAY_COMMAND) {
                continue;
            }

            // find appropriate column
            final int col =
                    actorConfig.getActorType() == ActorType.MONSTER ? cells.getColCount() - 2 : 1;

            // find the first appropriate line starting from a random one in the loop
            int remainingTryCount = 100;
            int line;
            do {
                // NB : cell coordinates are odd (2*n+1)
                --remainingTryCount;
                // Because && binds tighter than ||, the 100-try limit applies only to the occupied
                // test; a gadgeted alley always causes another draw.
                line = random.nextInt(cells.getLineCount() / 2) * 2 + 1;
            } while (remainingTryCount > 0 &&
                    //looking for a not already occupied place that is not a gadget alley
                    cells.test(line, col, Cell::isPresentActor) ||
                            cells.test(line, col, Cell::isGadgetedAlley));
            cells.transform(line, col, Cell::setActorNumber, actorConfig.getIndex());
            actors.addActor(new Actor(actorConfig, Location.getLocation(line, col)));
        }
        return actors;
    }

    /**
     * updateProgress may be called from any thread. When the task is cancelled, the thrown
     * exception unwinds call, including from inside the factory's progress callback.
     */
    private void setGameProgress(int progress) {
        updateProgress(progress, 100L);
        if (isCancelled()) {
            throw new CompletionException(new CancellationException());
        }
    }
}
