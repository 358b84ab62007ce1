/*
 * Runs a remote call held in RegistrationMethods against an ApiConnection and routes its outcome
 * into a TaskSource. The call gets the client and the task source, so it completes the task
 * itself. A RemoteException becomes a StatusException, or a ResolvableStatusException when the
 * status has a resolution. A runtime failure is set on the task directly, while a
 * DeadObjectException is rethrown to whoever called doExecute. Required features and the
 * auto-resolve flag come straight from registrationMethods, and notifyResult records the task
 * source in the callback's map before queuing a completion listener on its pending task.
 */
package app.transaction.callback;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.Objects;

import api.ResolvableStatusException;
import api.StatusException;
import dispatch.DispatchCallback;
import errors.ExceptionMapper;
import feature.Feature;
import tasks.CompletionListener;
import tasks.PendingTask;
import tasks.TaskExecutors;
import tasks.TaskSource;

public final class ApiCallbackTask extends BaseApiCall {
    public final ExceptionMapper exceptionMapper;
    public final RegistrationMethods registrationMethods;
    public final TaskSource taskSource;

    public ApiCallbackTask(int mode, RegistrationMethods registrationMethods, TaskSource taskSource, ExceptionMapper exceptionMapper) {
        super(mode);
        this.taskSource = taskSource;
        this.registrationMethods = registrationMethods;
        this.exceptionMapper = exceptionMapper;
        // Mode 2 combined with auto-resolving methods is rejected with IllegalArgumentException,
        // so every mode-2 instance is built with the flag off.
        if (mode == 2 && registrationMethods.autoResolveMissingFeatures) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override
    public final boolean shouldAutoResolve(ApiConnection googleAPI) {
        return this.registrationMethods.autoResolveMissingFeatures;
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiConnection googleAPI) {
        return this.registrationMethods.features;
    }

    @Override
    public final void onStatusFailure(Status status) {
        // A null mapper throws NullPointerException here, before any exception reaches the task.
        Objects.requireNonNull(this.exceptionMapper);
        StatusException apiCallException;
        // A status with a resolution yields a ResolvableStatusException; otherwise a plain
        // StatusException is set.
        if (status.hasResolution()) {
            apiCallException = new ResolvableStatusException(status);
        } else {
            apiCallException = new StatusException(status);
        }
        this.taskSource.setException(apiCallException);
    }

    @Override
    public final void onException(Exception e) {
        this.taskSource.setException(e);
    }

    @Override
    public final void doExecute(ApiConnection connection) throws DeadObjectException {
        // The first target is itself a RegistrationMethods whose own target is the RemoteCall, so
        // two unwraps are needed.
        try {
            ((RemoteCall) ((RegistrationMethods) this.registrationMethods.target).target).accept(connection.client, this.taskSource);
        } catch (DeadObjectException e) {
            // DeadObjectException extends RemoteException, so it must be caught first. Rethrowing
            // it leaves the task unfinished and passes the lost connection to the caller.
            throw e;
        } catch (RemoteException e) {
            // Other remote failures are turned into a Status, then into a StatusException through
            // onStatusFailure.
            onStatusFailure(BaseApiCall.statusFromException(e));
        } catch (RuntimeException e) {
            this.taskSource.setException(e);
        }
    }

    /**
     * Stores value under taskSource in callback.payload, which must be a Map or the cast fails.
     */
    @Override
    public final void notifyResult(DispatchCallback callback, boolean value) {
        ((Map) callback.payload).put(this.taskSource, value);
        PendingTask task = this.taskSource.task;
        DispatchCallback completionCallback = new DispatchCallback(callback, this.taskSource, 14, false);
        task.completionQueue.add(new CompletionListener(TaskExecutors.IMMEDIATE, completionCallback));
        // The listener is added to completionQueue first so that this flush includes it.
        task.flushListeners();
    }
}
