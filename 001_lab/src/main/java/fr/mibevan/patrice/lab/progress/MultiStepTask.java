package fr.mibevan.patrice.lab.progress;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.ObjIntConsumer;

/**
 * A multi steps task.
 * It is split in between 2 and 100 steps, depending on its workload.
 * <p>Each step runs the task on every worker in parallel with a decreasing step number,
 * then reports the progress.</p>
 *
 * @param <T> Worker type.
 */
public class MultiStepTask<T> extends Task<T> {
    private final ObjIntConsumer<T> task;

    public MultiStepTask(int workload, ObjIntConsumer<T> task) {
        super(workload);
        this.task = task;
    }

    private void runInParallel(List<T> workers, int step) {
        workers
                .parallelStream()
                .forEach(worker -> task.accept(worker, step));
    }

    @Override
    public void run(int initialProgress, IntConsumer progressConsumer, List<T> workers) {
        // Workload 1 still gives 2 steps; workload 250 is capped at 100 steps.
        int stepCount = Math.clamp(workload, 2, 100);
        // Kept as float so fractional steps accumulate: workload 5 over 5 steps reports +1 each
        // time, and 250 over 100 reports +2.5 rounded.
        float stepWorkload = (float) workload / stepCount;
        float currentProgress = initialProgress;
        // Steps count down, so the last call receives step 1.
        for (int step = stepCount; step > 0; step--) {
            runInParallel(workers, step);
            currentProgress += stepWorkload;
            progressConsumer.accept(Math.round(currentProgress));
        }
    }
}
