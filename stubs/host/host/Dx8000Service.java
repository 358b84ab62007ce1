package host;

import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.printer.OnPrintListener;
import com.usdk.apiservice.aidl.printer.UPrinterProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for the DX8000 terminal's USDK device service (action and package
 * com.usdk.apiservice): code 15 gives its printer, which reports status 0 and its width, queues
 * text lines (with the style set before them), images and feeds, and on print prints the queue
 * and calls the listener's onFinish.
 */
public final class Dx8000Service extends PrinterStandIn {
    public static final int WIDTH = 384;

    private final List<Runnable> queue = new ArrayList<>();
    private boolean bold;
    private final Binder printer = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return onPrinterTransact(code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    };

    public Dx8000Service() {
        super("DX8000");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 15) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.usdk.apiservice.aidl.UDeviceService");
        reply.writeNoException();
        reply.writeStrongBinder(printer);
        return true;
    }

    private boolean onPrinterTransact(int code, Parcel data, Parcel reply) throws RemoteException {
        data.enforceInterface(UPrinterProxy.DESCRIPTOR);
        int answer = -1;
        switch (code) {
            case 1:
                answer = 0;
                break;
            case 22:
                answer = WIDTH;
                break;
            case UPrinterProxy.TRANSACTION_setStyle:
                bold = data.readInt() == 2;
                break;
            case UPrinterProxy.TRANSACTION_addText: {
                int align = data.readInt();
                String text = data.readString();
                boolean lineBold = bold;
                queue.add(() -> printLine(align, lineBold, text));
                break;
            }
            case UPrinterProxy.TRANSACTION_addImage: {
                android.graphics.Bitmap image = BitmapFactory.decodeFile(data.readString());
                queue.add(() -> printImage(image));
                break;
            }
            case UPrinterProxy.TRANSACTION_feedLine:
                queue.add(() -> printLine(0, false, ""));
                break;
            case UPrinterProxy.TRANSACTION_startPrint: {
                IBinder listener = data.readStrongBinder();
                queue.forEach(Runnable::run);
                queue.clear();
                Parcel call = Parcel.obtain();
                Parcel callReply = Parcel.obtain();
                try {
                    call.writeInterfaceToken(OnPrintListener.DESCRIPTOR);
                    listener.transact(OnPrintListener.TRANSACTION_onFinish, call, callReply, 0);
                    callReply.readException();
                } finally {
                    callReply.recycle();
                    call.recycle();
                }
                break;
            }
            default:
                return false;
        }
        reply.writeNoException();
        if (answer >= 0) {
            reply.writeInt(answer);
        }
        return true;
    }
}
