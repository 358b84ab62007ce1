/*
 * A one-method Binder callback through which a string result is delivered across processes, with a
 * no-op Default, a Stub that unpacks incoming calls and a Proxy that packs outgoing ones.
 * PridaliaLibInterface's Stub turns the received binder into this type with Stub.asInterface.
 * Calling onCallbackFinish on the result either invokes the in-process object directly or sends
 * one transaction. Unlike PridaliaLibInterface, the method declares RemoteException, so the Proxy
 * lets it propagate.
 */
package com.pridalia.api.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Binder callback registered through PridaliaLibInterface.registerCallback.
 */
public interface PridaliaLibInterfaceListener extends IInterface {

    /**
     * Must be identical on the sending and receiving sides, since it is both the token and the
     * local lookup key.
     */
    String DESCRIPTOR = "com.pridalia.api.lib.PridaliaLibInterfaceListener";

    /**
     * Callers must handle RemoteException when the listener is remote.
     */
    void onCallbackFinish(String resultJson) throws android.os.RemoteException;

    class Default implements PridaliaLibInterfaceListener {
        public IBinder asBinder() { return null; }
        public void onCallbackFinish(String resultJson) { }
    }

    abstract class Stub extends Binder implements PridaliaLibInterfaceListener {

        /**
         * This is the only code in use, so every other code falls through to Binder's handling.
         */
        static final int TRANSACTION_onCallbackFinish = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PridaliaLibInterfaceListener asInterface(IBinder obj) {
            if (obj == null) return null;
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PridaliaLibInterfaceListener) {
                return (PridaliaLibInterfaceListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // A token that does not match DESCRIPTOR throws SecurityException before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCallbackFinish: {
                    // Reads the single string in the same position where Proxy wrote it.
                    String arg0 = data.readString();
                    onCallbackFinish(arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PridaliaLibInterfaceListener {
            private IBinder mRemote;
            public Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onCallbackFinish(String resultJson) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(resultJson);
                    // Synchronous, so the caller waits until the listener's implementation
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_onCallbackFinish, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
