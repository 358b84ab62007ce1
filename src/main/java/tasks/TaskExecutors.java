package tasks;

import java.util.concurrent.Executor;

/** Executors for task listeners. */
public final class TaskExecutors {
    /** Runs the listener at once, on the thread that completes the task. */
    public static final Executor IMMEDIATE = Runnable::run;

    private TaskExecutors() {
    }
}
