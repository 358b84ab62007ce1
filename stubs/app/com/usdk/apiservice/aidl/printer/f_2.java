package com.usdk.apiservice.aidl.printer;

import android.os.IInterface;

/** Replacement for the DX8000 SDK's UPrinter AIDL interface (outside code). */
public interface f_2 extends IInterface {
}
