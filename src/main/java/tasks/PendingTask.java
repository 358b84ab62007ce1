package tasks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A task that completes once, with a result or an exception, and then runs its listeners. */
public final class PendingTask {
    public final Queue<CompletionListener> completionQueue = new ConcurrentLinkedQueue<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public boolean trySetResult(Object value) {
        return complete(value, null);
    }

    boolean trySetException(Exception e) {
        return complete(null, e);
    }

    private boolean complete(Object value, Exception e) {
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = e;
        }
        flushListeners();
        return true;
    }

    /** Runs, once each, the listeners queued so far, if the task has completed. */
    public void flushListeners() {
        if (!isComplete()) {
            return;
        }
        CompletionListener listener;
        while ((listener = completionQueue.poll()) != null) {
            listener.executor.execute(listener.callback);
        }
    }
}
