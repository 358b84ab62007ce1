/*
 * A fixed mode-4 call that removes the entry keyed by null from the connection's listener map and
 * completes its task with Boolean.FALSE. Remote failures become a StatusException, and runtime
 * failures are set on the task directly. A DeadObjectException fails the task and is also
 * rethrown. notifyResult reports nothing back.
 */
package app.transaction.callback;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import api.StatusException;
import dispatch.DispatchCallback;
import feature.Feature;
import tasks.TaskSource;

public final class ApiDisconnectTask extends BaseApiCall {
    public final TaskSource taskSource;

    public ApiDisconnectTask(ListenerKey listenerKey, TaskSource taskSource) {
        super(4);
        this.taskSource = taskSource;
    }

    @Override
    public final boolean shouldAutoResolve(ApiConnection googleAPI) {
        ListenerHolder listenerHolder = googleAPI.listeners.get(null);
        // Always false, so missing features are never auto-resolved for this call.
        return false;
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiConnection googleAPI) {
        ListenerHolder listenerHolder = googleAPI.listeners.get(null);
        // No feature list is required for this call.
        return null;
    }

    @Override
    public final void onStatusFailure(Status status) {
        this.taskSource.setException(new StatusException(status));
    }

    @Override
    public final void onException(Exception e) {
        this.taskSource.setException(e);
    }

    @Override
    public final void doExecute(ApiConnection connection) throws DeadObjectException {
        try {
            clearAndComplete(connection);
        } catch (DeadObjectException e) {
            // Unlike ApiCallbackTask, the task is failed before the rethrow, so it is completed
            // even when the connection is lost.
            onStatusFailure(BaseApiCall.statusFromException(e));
            throw e;
        } catch (RemoteException e) {
            onStatusFailure(BaseApiCall.statusFromException(e));
        } catch (RuntimeException e) {
            this.taskSource.setException(e);
        }
    }

    public final void clearAndComplete(ApiConnection connection) throws RemoteException {
        connection.listeners.remove(null);
        // Reached only if the removal did not throw.
        this.taskSource.task.trySetResult(Boolean.FALSE);
    }

    /**
     * Intentionally empty: nothing is recorded in the callback for this call.
     */
    @Override
    public final void notifyResult(DispatchCallback callback, boolean value) {
    }
}
