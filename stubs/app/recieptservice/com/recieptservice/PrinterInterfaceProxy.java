package recieptservice.com.recieptservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Replacement for the H10S (Senraise) PrinterInterface proxy (outside code). PrinterPlugin sends
 * text (3), bitmaps (4), alignment (7) and bold (11) on {@link #mRemote} itself; {@link #endJob} ends the job.
 */
public class PrinterInterfaceProxy implements PrinterInterface {
    public static final String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";
    public static final int TRANSACTION_endJob = 9;

    public IBinder mRemote;

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    public void endJob() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            mRemote.transact(TRANSACTION_endJob, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
