package dispatch

/** A call waiting for its answer: the receiver gets the request code and the payload. */
class PendingCall(val receiver: Receiver) {
    fun interface Receiver {
        fun deliver(code: Int, payload: Any?)
    }
}
