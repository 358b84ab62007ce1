package com.usdk.apiservice.aidl;

import android.os.IBinder;

/**
 * Replacement for the DX8000 SDK's UDeviceService proxy (outside code): PrinterPlugin sets the
 * service binder in {@link #mRemote} and makes its calls on it (code 15 gives the printer binder).
 */
public class UDeviceServiceProxy implements UDeviceService {
    public IBinder mRemote;

    @Override
    public IBinder asBinder() {
        return mRemote;
    }
}
