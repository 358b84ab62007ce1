package j2;

import android.os.IBinder;

/**
 * Replacement for the DX8000 SDK's UDeviceService proxy (outside code): PrinterPlugin sets the
 * service binder in {@link #a} and makes its calls on it (code 15 gives the printer binder).
 */
public class a_2 implements c_2 {
    public IBinder a;

    @Override
    public IBinder asBinder() {
        return a;
    }
}
