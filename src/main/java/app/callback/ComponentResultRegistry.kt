package app.callback

import android.app.Instrumentation
import android.content.Intent

/**
 * Keeps the result callbacks by key and the keys by request code. A result for a launched key
 * goes to its callback; any other result is kept pending under its key.
 */
class ComponentResultRegistry {
    val requestCodeToKey = HashMap<Int, String>()
    val keyToCallback = HashMap<String, CallbackEntry>()
    val launchedKeys = ArrayList<String>()
    val pendingResults = HashMap<String, Instrumentation.ActivityResult>()
    val parsedPendingResults = HashMap<String, Any?>()

    /** Delivers (resultCode, data) to the callback of the key registered for requestCode. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val key = requestCodeToKey[requestCode] ?: return
        val result = Instrumentation.ActivityResult(resultCode, data)
        val callback = keyToCallback[key]?.callback
        if (callback != null && launchedKeys.remove(key)) {
            callback.onResult(result)
        } else {
            parsedPendingResults.remove(key)
            pendingResults[key] = result
        }
    }

    class CallbackEntry(val callback: ResultCallback?)

    fun interface ResultCallback {
        fun onResult(result: Any?)
    }
}
