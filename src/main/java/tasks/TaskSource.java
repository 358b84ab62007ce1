package tasks;

/** The producer side of a task. */
public final class TaskSource {
    public final PendingTask task = new PendingTask();

    public void setException(Exception e) {
        task.trySetException(e);
    }
}
