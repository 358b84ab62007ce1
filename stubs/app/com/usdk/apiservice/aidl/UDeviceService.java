package com.usdk.apiservice.aidl;

import android.os.IInterface;

/** Replacement for the DX8000 SDK's UDeviceService AIDL interface (outside code). */
public interface UDeviceService extends IInterface {
}
