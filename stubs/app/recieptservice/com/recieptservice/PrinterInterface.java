package recieptservice.com.recieptservice;

import android.os.IInterface;

/** Replacement for the H10S (Senraise) PrinterInterface AIDL interface (outside code). */
public interface PrinterInterface extends IInterface {
}
