package Z2;

import android.os.IInterface;

/** Replacement for the H10S (Senraise) PrinterInterface AIDL interface (outside code). */
public interface c_2 extends IInterface {
}
