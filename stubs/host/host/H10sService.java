package host;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.RemoteException;

import recieptservice.com.recieptservice.PrinterInterfaceProxy;

/**
 * Host stand-in for the H10S terminal's Senraise printer service
 * (recieptservice.com.recieptservice / .service.PrinterService): prints each text line with the
 * alignment (7) and bold (11) set before it, and bitmaps (4); ending the job prints nothing more.
 */
public final class H10sService extends PrinterStandIn {
    private int align;
    private boolean bold;

    public H10sService() {
        super("H10S");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 3: case 4: case 7: case 11: case PrinterInterfaceProxy.TRANSACTION_endJob:
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(PrinterInterfaceProxy.DESCRIPTOR);
        if (code == 7) {
            align = data.readInt();
        } else if (code == 11) {
            bold = data.readInt() == 1;
        } else if (code == 3) {
            String text = data.readString();
            // The trailing newline ends the last line; it is not a line of its own.
            text = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
            for (String line : text.split("\n", -1)) {
                printLine(align, bold, line);
            }
        } else if (code == 4 && data.readInt() != 0) {
            printImage(Bitmap.CREATOR.createFromParcel(data));
        }
        reply.writeNoException();
        return true;
    }
}
