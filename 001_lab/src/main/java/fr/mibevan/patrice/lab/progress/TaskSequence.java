package fr.mibevan.patrice.lab.progress;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A sequence of tasks.
 *
 * @param <T> Worker type.
 */
public class TaskSequence<T> {
    private static final Logger LOGGER = LogManager.getLogger(TaskSequence.class);
    private final int workloadForWorkersSupplier;
    private final List<Task<T>> taskList;

    public TaskSequence(int workloadForWorkersSupplier, List<Task<T>> taskList) {
        this.workloadForWorkersSupplier = workloadForWorkersSupplier;
        this.taskList = taskList;
    }

    /**
     * Run the list of tasks successively.
     * It takes a progress consumer that updates the UI.
     * A workers supplier builds a list that may be used by each task leaf.
     * It returns the workers list.
     *
     * @param progressConsumer Percentage value that is used in the UI.
     * @param workersSupplier  Instance list provider for all leaf tasks.
     * @return The workers list.
     */
    public List<T> run(IntConsumer progressConsumer, Supplier<List<T>> workersSupplier) {
        // Start time used only for the elapsed nanoseconds in the log lines.
        long startTime = System.nanoTime();

        List<T> workers = workersSupplier.get();

        // The supplier's share is counted and reported before any task runs; with an empty task
        // list this is the only report.
        int currentProgress = workloadForWorkersSupplier;
        progressConsumer.accept(currentProgress);
        LOGGER.info("Progress of {}% after {}ns", currentProgress, System.nanoTime() - startTime);

        for (Task<T> task : taskList) {
            // Each task starts from the sum of all earlier workloads. The final value reaches 100
            // only if the supplier's share plus all workloads add up to 100.
            task.run(currentProgress, progressConsumer, workers);
            currentProgress += task.getWorkload();
            LOGGER.info("Progress of {}% after {}ns", currentProgress, System.nanoTime() - startTime);
        }

        return workers;
    }
}
