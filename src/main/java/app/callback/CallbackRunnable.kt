/*
 * Holds one deferred callback as a Runnable: the kind number picks which target type and method
 * receive the stored code and payload when run executes. Kinds 0 and 1 act on a result registry, 2
 * forwards to a pending call's receiver, 3 reports an aborted capture sequence, and any other
 * value reports a camera device error. Target and payload are stored untyped and cast only inside
 * run, so a kind that doesn't match the objects passed fails there with ClassCastException rather
 * than at construction.
 */
package app.callback

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import capture.CaptureCallbackAdapter
import device.DeviceStateCallbackAdapter
import dispatch.PendingCall
import holder.ResultHolder

class CallbackRunnable(
    val code: Int,
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {
    /**
     * Delivers [payload] to [target]; [kind] selects which kind of target is called.
     */
    override fun run() {
        // Any kind outside 0 to 3, for example 4 or -1, falls to the device error branch.
        when (kind) {
            0 -> {
                (target as ComponentResultRegistry).run {
                    val result = (payload as ResultHolder).value
                    // A request code with no mapped key means the result is dropped and nothing
                    // else happens.
                    val key = requestCodeToKey[code] ?: return@run
                    // With no callback registered for the key, the result is parked in
                    // parsedPendingResults, replacing the raw pending entry, so it can be handed
                    // over later.
                    when (val launcher = keyToCallback[key]?.callback) {
                        null -> {
                            pendingResults.remove(key)
                            parsedPendingResults[key] = result
                        }

                        else -> if (launchedKeys.remove(key)) {
                            launcher.onResult(result)
                        }
                    }
                }
            }

            1 -> {
                (target as ComponentResultRegistry).run {
                    // The send failure is reported as RESULT_CANCELED, with the exception carried
                    // in an intent extra.
                    dispatchResult(
                        code,
                        Activity.RESULT_CANCELED,
                        Intent()
                            .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                            .putExtra(
                                "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                                payload as IntentSender.SendIntentException
                            )
                    )
                }
            }

            2 -> {
                (target as PendingCall)
                    .receiver
                    .deliver(code, payload)
            }

            3 -> {
                (target as CaptureCallbackAdapter).captureCallback
                    .onCaptureSequenceAborted(payload as CameraCaptureSession, code)
            }

            else -> {
                (target as DeviceStateCallbackAdapter)
                    .stateCallback
                    .onError(payload as CameraDevice, code)
            }
        }
    }

    /**
     * Takes the request code third and the kind fourth, and reorders them for the primary
     * constructor.
     */
    constructor(target: Any?, payload: AutoCloseable?, requestCode: Int, kind: Int) :
            this(requestCode, kind, target, payload)
}
