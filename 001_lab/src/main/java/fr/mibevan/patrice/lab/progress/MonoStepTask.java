package fr.mibevan.patrice.lab.progress;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * A one step task. It is finished after its {@link MonoStepTask#runInParallel(List)} method ends.
 *
 * @param <T> Worker type.
 */
public class MonoStepTask<T> extends Task<T> {
    private final Consumer<T> task;

    public MonoStepTask(int workload, Consumer<T> task) {
        super(workload);
        this.task = task;
    }

    private void runInParallel(List<T> workers) {
        workers.parallelStream().forEach(task);
    }

    @Override
    public void run(int initialProgress, IntConsumer progressConsumer, List<T> workers) {
        // Progress is reported once, after every worker has finished, with the full workload
        // added: initial 40, workload 10 reports 50.
        runInParallel(workers);
        progressConsumer.accept(initialProgress + workload);
    }
}
