/*
 * One fixed pool of four daemon threads behind a singleton, with execute as a static shortcut;
 * work queues up while all four threads are busy.
 */
package rs.lib.task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool of background threads that tasks hand their blocking work to.
 */
public final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    /**
     * The fixed pool creates up to four threads, each named "TaskExecutor", which makes them easy
     * to spot in thread dumps.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "TaskExecutor");
        // The pool never keeps the process alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

    public static void execute(Runnable runnable) {
        instance.executor.execute(runnable);
    }
}
