package com.usdk.apiservice.aidl.printer;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Replacement for the DX8000 SDK's UPrinter proxy (outside code). PrinterPlugin asks status (1)
 * and width (22) on {@link #mRemote} itself; the methods here queue lines and images, feed, set the
 * style of the next lines (2 bold, 1 normal) and print the queue.
 */
public class UPrinterProxy implements UPrinter {
    public static final String DESCRIPTOR = "com.usdk.apiservice.aidl.printer.UPrinter";
    public static final int TRANSACTION_addText = 2;
    public static final int TRANSACTION_addImage = 3;
    public static final int TRANSACTION_feedLine = 4;
    public static final int TRANSACTION_setStyle = 5;
    public static final int TRANSACTION_startPrint = 6;

    public IBinder mRemote;

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    /** Queues the image file at path. */
    public void addImage(String path) throws RemoteException {
        Parcel data = start();
        data.writeString(path);
        finish(TRANSACTION_addImage, data);
    }

    /** Queues a text line with its alignment (0 left, 1 center, 2 right). */
    public void addText(int align, String text) throws RemoteException {
        Parcel data = start();
        data.writeInt(align);
        data.writeString(text);
        finish(TRANSACTION_addText, data);
    }

    /** Queues a paper feed. */
    public void feedLine() throws RemoteException {
        finish(TRANSACTION_feedLine, start());
    }

    /** Sets the style of the next lines: 2 bold, 1 normal. */
    public void setStyle(int style) throws RemoteException {
        Parcel data = start();
        data.writeInt(style);
        finish(TRANSACTION_setStyle, data);
    }

    /** Prints the queue; the service answers through the listener. */
    public void startPrint(OnPrintListener listener) throws RemoteException {
        Parcel data = start();
        data.writeStrongBinder(listener);
        finish(TRANSACTION_startPrint, data);
    }

    private static Parcel start() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    private void finish(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            mRemote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
