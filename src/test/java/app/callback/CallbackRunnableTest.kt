/*
 * Tests CallbackRunnable, which takes a code, a kind, a target and a payload and, when run, routes
 * the payload by kind. Kind 0 hands a parsed result to the registry, kind 1 turns a send failure
 * into a cancelled result, and kind 2 delivers to a PendingCall. Kind 3 reports an aborted capture
 * sequence, and another kind reports a camera device error. All tests share one registry that maps
 * request code 7 to the key "pick".
 */
package app.callback

import android.app.Instrumentation.ActivityResult
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import capture.CaptureCallbackAdapter
import device.DeviceStateCallbackAdapter
import dispatch.PendingCall
import holder.ResultHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallbackRunnableTest {
    private val received = ArrayList<Any?>()
    /**
     * Code 7 is the only mapped code, so a run with any other code reaches no key.
     */
    private val registry = ComponentResultRegistry().apply { requestCodeToKey[7] = "pick" }

    /**
     * A result reaches the callback only when the key has a callback and is also listed as
     * launched.
     */
    private fun launch() {
        registry.keyToCallback["pick"] = ComponentResultRegistry.CallbackEntry { received += it }
        registry.launchedKeys += "pick"
    }

    @Test
    fun kind0HandsTheResultToTheLaunchedCallback() {
        launch()
        CallbackRunnable(7, 0, registry, ResultHolder("photo")).run()
        assertEquals(listOf("photo"), received)
        // Delivery consumes the launch, so "pick" is no longer listed as launched.
        assertTrue(registry.launchedKeys.isEmpty())
    }

    @Test
    fun kind0KeepsTheResultPendingWithoutACallbackAndDropsAnUnknownCode() {
        // A raw result already pending for the key is dropped. The parsed result is kept in
        // parsedPendingResults instead.
        registry.pendingResults["pick"] = ActivityResult(0, null)
        CallbackRunnable(7, 0, registry, ResultHolder("photo")).run()
        // Code 8 maps to no key, so this run leaves the registry unchanged.
        CallbackRunnable(8, 0, registry, ResultHolder("other")).run()
        assertEquals(mapOf("pick" to "photo"), registry.parsedPendingResults)
        assertTrue(registry.pendingResults.isEmpty())
    }

    @Test
    fun kind1ReportsTheSendFailureAsACancelledResult() {
        val failure = IntentSender.SendIntentException("gone")
        CallbackRunnable(7, 1, registry, failure).run()
        // With no launched callback, the cancelled result (code 0) is kept pending under "pick".
        assertEquals(0, registry.pendingResults["pick"]!!.resultCode)
        launch()
        CallbackRunnable(7, 1, registry, failure).run()
        val result = received.single() as ActivityResult
        assertEquals(0, result.resultCode)
        assertSame(failure, result.resultData.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"))
    }

    @Test
    fun kind2DeliversToThePendingCall() {
        // The code 3 reaches the receiver together with the payload.
        CallbackRunnable(3, 2, PendingCall { code, payload -> received += code to payload }, "done").run()
        assertEquals(listOf(3 to "done"), received)
    }

    @Test
    fun kind3ReportsAnAbortedSequenceAndAnyOtherKindACameraError() {
        val session = mock(CameraCaptureSession::class.java)
        val capture = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
                received += session to sequenceId
            }
        }
        val camera = mock(CameraDevice::class.java)
        val state = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {}
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {
                received += camera to error
            }
        }
        // The first argument becomes the sequence id for kind 3 and the error code for the device
        // error.
        CallbackRunnable(42, 3, CaptureCallbackAdapter(capture), session).run()
        CallbackRunnable(4, 9, DeviceStateCallbackAdapter(state), camera).run()
        assertEquals(listOf(session to 42, camera to 4), received)
    }
}
