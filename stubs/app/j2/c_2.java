package j2;

import android.os.IInterface;

/** Replacement for the DX8000 SDK's UDeviceService AIDL interface (outside code). */
public interface c_2 extends IInterface {
}
