package fr.mibevan.patrice.lab.progress;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * An elementary task, the minimum to provide a percentage.
 *
 * @param <T> Worker type.
 */
public abstract class Task<T> {
    /**
     * Percentage points this task adds to the whole job, counted by the sequence after run
     * returns.
     */
    protected final int workload;

    protected Task(int workload) {
        this.workload = workload;
    }

    /**
     * Return the percentage to add to the current one at the end of the sub-task.
     *
     * @return Current progress percentage step after execution.
     */
    public int getWorkload() {
        // Callers add this to the progress they passed to run to get the next starting progress.
        return workload;
    }

    /**
     * Run a task. It accepts the current percentage value.
     * It accepts a consumer to inform a UI of the task progression.
     * It accepts a list of workers shared by all its internal tasklets.
     * It finishes invoking the progression percentage consumer once at least.
     *
     * @param initialProgress  Current percentage for the whole job.
     * @param progressConsumer Progress consumer.
     * @param workers          List of workers that is used to hold intermediate results.
     */
    public abstract void run(int initialProgress, IntConsumer progressConsumer, List<T> workers);
}
