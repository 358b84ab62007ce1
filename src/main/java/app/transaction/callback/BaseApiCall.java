package app.transaction.callback;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import dispatch.DispatchCallback;
import feature.Feature;

/**
 * A call run on a connected API, built with its mode. It runs on the connection, reports status
 * failures and exceptions, and notifies its dispatch callback.
 */
public abstract class BaseApiCall {
    public final int mode;

    public BaseApiCall(int mode) {
        this.mode = mode;
    }

    public abstract boolean shouldAutoResolve(ApiConnection connection);

    public abstract Feature[] getRequiredFeatures(ApiConnection connection);

    public abstract void onStatusFailure(Status status);

    public abstract void onException(Exception e);

    public abstract void doExecute(ApiConnection connection) throws DeadObjectException;

    public abstract void notifyResult(DispatchCallback callback, boolean value);

    /** The REMOTE_EXCEPTION status for a failed remote call. */
    public static Status statusFromException(RemoteException e) {
        return new Status(CommonStatusCodes.REMOTE_EXCEPTION, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
}
