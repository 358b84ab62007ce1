package device

import android.hardware.camera2.CameraDevice

/** Holds the camera device callback that deferred device errors are reported to. */
class DeviceStateCallbackAdapter(val stateCallback: CameraDevice.StateCallback)
