package capture

import android.hardware.camera2.CameraCaptureSession

/** Holds the capture callback that deferred capture events are reported to. */
class CaptureCallbackAdapter(val captureCallback: CameraCaptureSession.CaptureCallback)
