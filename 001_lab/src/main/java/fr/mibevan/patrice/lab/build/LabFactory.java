package fr.mibevan.patrice.lab.build;

import fr.mibevan.patrice.lab.progress.MonoStepTask;
import fr.mibevan.patrice.lab.progress.MultiStepTask;
import fr.mibevan.patrice.lab.progress.TaskSequence;

import java.util.List;
import java.util.function.IntConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// The labyrinths constructor class.
///
public class LabFactory {

    private static final Logger LOGGER
            = LogManager.getLogger(LabFactory.class);
    /**
     * 65535: WallRemover packs a line into the low 16 bits and a column into the high 16 bits of
     * one int, so both must fit in 16 bits.
     */
    public static final int DIMENSION_MAX_VALUE = (1 << Short.SIZE) - 1;

    /**
     * The five weights add up to 100.
     */
    private static final int WORKLOAD_SUPPLIER = 4;
    private static final int WORKLOAD_INIT = 1;
    private static final int WORKLOAD_SHUFFLE_WALLS = 12;
    private static final int WORKLOAD_REMOVE_WALLS = 81;
    private static final int WORKLOAD_REMOVE_MORE_WALLS = 2;

    /// The number of bytes allocated for each cell of a perfect labyrinth.
    ///
    private static final double BYTES_PER_LAB_CELL = 3.2;

    /**
     * Listed in dependency order: removeWalls needs the shuffled array, and removeMoreWalls needs
     * the walls that removeWalls kept.
     */
    private static final TaskSequence<WallRemover> LAB_TASKS =
            new TaskSequence<>(WORKLOAD_SUPPLIER, List.of(new MonoStepTask<>(WORKLOAD_INIT, WallRemover::init),
                    new MultiStepTask<>(WORKLOAD_SHUFFLE_WALLS, WallRemover::shuffleWalls),
                    new MultiStepTask<>(WORKLOAD_REMOVE_WALLS, WallRemover::removeWalls),
                    new MonoStepTask<>(WORKLOAD_REMOVE_MORE_WALLS, WallRemover::removeMoreWalls)));

    /// `true` if the number of columns is greater or equal to the number of lines, `false`
    /// otherwise.
    ///
    private final boolean isLandscape;

    /// The smallest value between the number of lines and the number of columns.
    ///
    private final int smallestCount;

    /// The largest value between the number of lines and the number of columns.
    ///
    private final int largestCount;

    /// The coefficient of easiness, in the range `[0, 1]`.
    ///
    private final float easierCoef;

    /// Constructs the creator for a labyrinth of `lineCount` lines and `colCount` columns.
    ///
    /// @param lineCount the number of lines
    /// @param colCount  the number of columns
    /// @param easierCoef the coefficient of easiness, in the range `[0, 1]`
    ///
    /// @implSpec This constructor empirically tests memory requirements.
    ///
    public LabFactory(int lineCount, int colCount, float easierCoef) {
        LOGGER.trace("entering LabBuilder : lineCount={} colCount={} easierCoef={}",
                lineCount, colCount, easierCoef);
        // Odd counts make the grid start and end with a line and a column of cells, since cells
        // are at even indices.
        if (lineCount < 1 || lineCount > DIMENSION_MAX_VALUE || (lineCount & 1) == 0)
            throw new IllegalArgumentException("the line count " + lineCount
                    + " is not an odd number in the range 1 to " + DIMENSION_MAX_VALUE);
        if (colCount < 1 || colCount > DIMENSION_MAX_VALUE || (colCount & 1) == 0)
            throw new IllegalArgumentException("the column count " + colCount
                    + " is not an odd number in the range 1 to " + DIMENSION_MAX_VALUE);
        if (easierCoef < 0 || easierCoef > 1)
            throw new IllegalArgumentException("the easier coef " + easierCoef
                    + " is not in the range [0, 1]");

        // The labyrinth is always built with lines <= columns and transposed afterwards when
        // portrait, so the columns split among the removers are the larger dimension.
        if (colCount >= lineCount) {
            isLandscape = true;
            smallestCount = lineCount;
            largestCount = colCount;
        } else {
            isLandscape = false;
            smallestCount = colCount;
            largestCount = lineCount;
        }
        this.easierCoef = easierCoef;
        // Checked in the constructor, so an oversized request fails before any building starts.
        checkAvailableMemory();
        LOGGER.trace("exiting LabBuilder isLandscape={}", isLandscape);
    }

    ///
    /// Builds a new [Labyrinth] instance.
    ///
    /// @param progressConsumer the monitor of the completion of the labyrinth creation
    /// @param parallelism number of threads, automatically chosen if zero or negative
    ///
    public Labyrinth newInstance(IntConsumer progressConsumer, int parallelism) {
        LOGGER.trace("entering create");

        int removerCount = parallelism > 0 ? parallelism : Runtime.getRuntime().availableProcessors();

        List<WallRemover> removers = LAB_TASKS.run(progressConsumer, () -> createRemovers(removerCount));
        Labyrinth result = getLabyrinth(removers);

        LOGGER.trace("exiting create with {}", result.getClass());
        return result;
    }

    private void checkAvailableMemory() {
        var r = Runtime.getRuntime();
        long available = r.maxMemory() - (r.totalMemory() - r.freeMemory());
        // The double factor comes first, so the product is computed in double and 65535 x 65535
        // cannot overflow int. Example: 1001 x 2001 cells need about 6.4 MB.
        long percentOfAvailable = Math.round(BYTES_PER_LAB_CELL * smallestCount
                * largestCount / available * 100.0);
        LOGGER.info("The {}x{} labyrinth building requires {}% of the available memory",
                smallestCount, largestCount, percentOfAvailable);
        if (percentOfAvailable > 100)
            throw new UnsupportedOperationException("The labyrinth building requires"
            + " " + percentOfAvailable + " of the available memory");
    }

    private List<WallRemover> createRemovers(int removerCount) {
        LOGGER.trace("entering createRemovers with removerCount {}", removerCount);
        assert removerCount > 0;

        var lab = new LandscapeLabyrinth(smallestCount, largestCount);
        var colors = new Colors(smallestCount, largestCount);

        // Each remover owns a contiguous range of columns, but all of them share one labyrinth and
        // one Colors.
        List<WallRemover> wallRemovers = new IntInterval(0, largestCount)
                .splitIntoAtMost(removerCount).stream()
                .map(interval -> new WallRemover(lab, colors, interval, easierCoef)).toList();

        LOGGER.trace("exiting createRemovers with {} removers", wallRemovers.size());
        return wallRemovers;
    }

    private Labyrinth getLabyrinth(List<WallRemover> workers) {
        // All removers share the same labyrinth; the list is never empty because the split returns
        // at least one interval.
        Labyrinth result = workers.getFirst().getLab();
        if (!isLandscape)
            result = new SwitchedLabyrinth(result);
        return result;
    }

} // LabFactory
