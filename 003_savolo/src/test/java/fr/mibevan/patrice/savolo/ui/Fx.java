/*
 * Test helpers that start the JavaFX runtime once, build a program context over a temporary
 * folder, and run code on the JavaFX thread from the test thread. Every helper that touches the
 * scene goes through call, which queues a task with Platform.runLater and waits up to ten seconds
 * for its result. open takes the windows showing before a dialog opens and returns the one that
 * appears after it, and nodes walks that window's scene so tests can find its controls. Tests must
 * call these from their own thread, never from the JavaFX thread.
 */
package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.Context;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.Thema;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Window;

/**
 * Runs the program's dialogs on the JavaFX thread for the tests.
 */
public final class Fx {

    private Fx() {
    }

    /**
     * Starts the toolkit on first use and keeps it running after its last window closes, so later
     * tests can open dialogs again.
     */
    public static Context context(Path configDir) {
        try {
            // Platform.startup may run only once per JVM; later calls throw IllegalStateException,
            // which is caught below.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        Platform.setImplicitExit(false);
        // The same temporary folder is passed for all three path arguments.
        return new Context(null, System.currentTimeMillis(), configDir, configDir, configDir);
    }

    /**
     * Finds the thema whose class has the simple name themaClass and returns its practice at
     * index; an unknown name throws NoSuchElementException.
     */
    public static Practice practice(Context context, String themaClass, int index) {
        Thema thema = context.getThemas().stream()
                .filter(t -> t.getClass().getSimpleName().equals(themaClass)).findFirst().orElseThrow();
        return thema.getPractices().get(index);
    }

    /**
     * Blocks until the JavaFX thread has run the callable; a failure inside it comes back wrapped
     * in ExecutionException, and a task not done in ten seconds raises TimeoutException.
     */
    public static <T> T call(Callable<T> callable) throws Exception {
        var task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Checks the condition on the JavaFX thread every 50 ms and fails with an AssertionError after
     * about ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Opens the Play dialog of the practice, as Practices ▸ Play does, and returns its window.
     */
    public static Window play(Context context, Practice practice) throws Exception {
        return open(() -> PlayController.showAndWait(null, context, practice));
    }

    /**
     * showAndWait is queued rather than run through call because it only returns once the dialog
     * closes, so call would time out waiting for it.
     */
    static Window open(Runnable showAndWait) throws Exception {
        Set<Window> before = call(() -> Set.copyOf(Window.getWindows()));
        Platform.runLater(showAndWait);
        waitUntil(() -> Window.getWindows().stream().anyMatch(w -> !before.contains(w) && w.isShowing()));
        // Returns the first window missing from the earlier snapshot; if several opened, which one
        // comes first follows the order of Window.getWindows.
        return call(() -> Window.getWindows().stream().filter(w -> !before.contains(w)).findFirst().orElseThrow());
    }

    public static <T extends Node> List<T> nodes(Window window, Class<T> type) throws Exception {
        return call(() -> collect(window.getScene().getRoot(), type, new ArrayList<>()));
    }

    /**
     * Depth-first and pre-order, so the root comes first and getFirst gives the earliest match in
     * scene order.
     */
    private static <T extends Node> List<T> collect(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> collect(child, type, found));
        }
        return found;
    }
}
