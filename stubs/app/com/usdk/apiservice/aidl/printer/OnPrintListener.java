package com.usdk.apiservice.aidl.printer;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Replacement for the DX8000 SDK's print listener (outside code): a Binder that the printer
 * service calls back with onFinish or onError(code).
 */
public abstract class OnPrintListener extends Binder {
    public static final String DESCRIPTOR = "com.usdk.apiservice.aidl.printer.OnPrintListener";
    public static final int TRANSACTION_onFinish = 1;
    public static final int TRANSACTION_onError = 2;

    public abstract void onError(int error);

    public abstract void onFinish();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_onFinish && code != TRANSACTION_onError) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == TRANSACTION_onFinish) {
            onFinish();
        } else {
            onError(data.readInt());
        }
        reply.writeNoException();
        return true;
    }
}
