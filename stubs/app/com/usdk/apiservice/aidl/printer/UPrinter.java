package com.usdk.apiservice.aidl.printer;

import android.os.IInterface;

/** Replacement for the DX8000 SDK's UPrinter AIDL interface (outside code). */
public interface UPrinter extends IInterface {
}
