package tasks;

import java.util.concurrent.Executor;

/** A callback to run on its executor when a task completes. */
public final class CompletionListener {
    public final Executor executor;
    public final Runnable callback;

    public CompletionListener(Executor executor, Runnable callback) {
        this.executor = executor;
        this.callback = callback;
    }
}
