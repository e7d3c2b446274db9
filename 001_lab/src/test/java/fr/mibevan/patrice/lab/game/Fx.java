/*
 * Test helpers that start the JavaFX platform at most once and run code on its application thread,
 * blocking the calling test thread until the result or failure comes back.
 */
package fr.mibevan.patrice.lab.game;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Runs code on the JavaFX thread for the tests.
 */
public final class Fx {

    private Fx() {
    }

    public static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        // Without this, hiding the last window would shut down the platform that later tests
        // share.
        Platform.setImplicitExit(false);
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        var task = new FutureTask<>(callable);
        Platform.runLater(task);
        // Waits at most ten seconds; a timeout, or the callable's exception wrapped in an
        // ExecutionException, is thrown to the test.
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitUntil(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
