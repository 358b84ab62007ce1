package Z2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Replacement for the H10S (Senraise) PrinterInterface proxy (outside code). PrinterPlugin sends
 * text (3), bitmaps (4), alignment (7) and bold (11) on {@link #a} itself; {@link #b} ends the job.
 */
public class a_2 implements c_2 {
    public static final String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";
    public static final int TRANSACTION_endJob = 9;

    public IBinder a;

    @Override
    public IBinder asBinder() {
        return a;
    }

    public void b() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            a.transact(TRANSACTION_endJob, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
