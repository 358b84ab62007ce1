package app.transaction.callback;

import android.os.RemoteException;

import tasks.TaskSource;

/** The remote work of a call: runs on the client and completes the task source. */
public interface RemoteCall {
    void accept(Object client, TaskSource taskSource) throws RemoteException;
}
