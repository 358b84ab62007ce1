/*
 * Defines a three-method Binder interface for Android IPC, together with a no-op Default, a Stub
 * for the receiving side and a Proxy for the calling side. A caller wraps an IBinder with
 * Stub.asInterface and gets the local object when it lives in the same process, or a Proxy
 * otherwise. The Proxy writes the descriptor token and the arguments into a Parcel and sends it
 * with a fixed transaction code. Stub.onTransact checks the token, reads the arguments in the same
 * order and calls the implementation. Listener arguments travel as binders and are rewrapped
 * through PridaliaLibInterfaceListener.Stub.asInterface, so codes and argument order must match on
 * both sides.
 */
package com.pridalia.api.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with its Stub and Proxy.
 */
public interface PridaliaLibInterface extends IInterface {

    /**
     * Written as the interface token by Proxy, enforced by Stub and used as the key for
     * queryLocalInterface. Changing it on one side only breaks every call.
     */
    String DESCRIPTOR = "com.pridalia.api.lib.PridaliaLibInterface";

    /**
     * None of these declares RemoteException; Proxy rethrows it unchecked instead.
     */
    void startTransaction(String configJson);
    void registerCallback(PridaliaLibInterfaceListener listener);
    void unregisterCallback(PridaliaLibInterfaceListener listener);

    /** No-op implementation. */
    class Default implements PridaliaLibInterface {
        /**
         * Returns no binder and ignores every call.
         */
        public IBinder asBinder() { return null; }
        public void startTransaction(String configJson) { }
        public void registerCallback(PridaliaLibInterfaceListener listener) { }
        public void unregisterCallback(PridaliaLibInterfaceListener listener) { }
    }

    abstract class Stub extends Binder implements PridaliaLibInterface {

        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one in declaration order. Proxy uses
         * the same constants, so a new method would take FIRST_CALL_TRANSACTION + 3.
         */
        static final int TRANSACTION_startTransaction    = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback    = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback  = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it
            // in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PridaliaLibInterface asInterface(IBinder obj) {
            if (obj == null) return null;
            // A non-null result means the binder is local, so calls skip parceling and go straight
            // to the object.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PridaliaLibInterface) {
                return (PridaliaLibInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the call range carry a token; system codes such as
            // INTERFACE_TRANSACTION do not. A mismatched token makes enforceInterface throw
            // SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startTransaction: {
                    String arg0 = data.readString();
                    startTransaction(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // A null binder becomes a null listener, so implementations can receive null.
                    PridaliaLibInterfaceListener listener = PridaliaLibInterfaceListener.Stub.asInterface(data.readStrongBinder());
                    registerCallback(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    PridaliaLibInterfaceListener listener = PridaliaLibInterfaceListener.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(listener);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to Binder's own handling, which returns false for codes
            // it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PridaliaLibInterface {
            private IBinder mRemote;
            public Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void startTransaction(String configJson) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token and then the arguments must be written in the order onTransact
                    // reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(configJson);
                    // Flags 0 make the call synchronous, so this blocks until the remote side
                    // replies.
                    mRemote.transact(Stub.TRANSACTION_startTransaction, data, reply, 0);
                    // Rethrows any exception the remote side wrote in place of writeNoException.
                    reply.readException();
                } catch (RemoteException e) {
                    // The checked RemoteException escapes unchanged even though the method does
                    // not declare it.
                    throw sneakyThrow(e);
                } finally {
                    // Both parcels are recycled on every path and must not be used afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(PridaliaLibInterfaceListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder; a null listener is written as a null binder.
                    data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(PridaliaLibInterfaceListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /** Rethrows a checked exception without declaring it. */
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The unchecked cast lets a checked exception through because T is inferred as an
                // unchecked type at the call site. The declared return exists only so callers can
                // write throw and end their flow.
                throw (T) thrown;
            }
        }
    }
}
