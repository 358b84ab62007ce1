/*
 * Binds to a remote payment service over AIDL and runs transactions through it, either as
 * suspending calls that return a TransactionResult or as calls whose result goes to a registered
 * listener. connectService must run first; the connection object stores the service proxy,
 * registers the result listener and sends one signal on a channel that a suspending transaction
 * waits on. Inputs are serialized to JSON with a shared Gson, and the service answers through
 * onCallbackFinish, which resumes the stored continuation if there is one and otherwise notifies
 * the listener. Only one continuation is stored at a time.
 */
package com.pridalia.api.transaction

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.pridalia.api.lib.PridaliaLibInterface
import com.pridalia.api.lib.PridaliaLibInterfaceListener
import com.pridalia.api.transaction.data.AcquirerNotSupportedException
import com.pridalia.api.transaction.data.Refund
import com.pridalia.api.transaction.data.Sale
import com.pridalia.api.transaction.data.Settlement
import com.pridalia.api.transaction.data.TicketFormatException
import com.pridalia.api.transaction.data.TransactionInputData
import com.pridalia.api.transaction.data.TransactionResult
import com.pridalia.api.transaction.data.BigDecimalAdapter
import com.pridalia.api.transaction.data.Void
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

import java.math.BigDecimal

class Transaction(private val context: Context) {
    /**
     * Parent of the coroutines launched in scope; cancelling only its children on disconnect stops
     * a pending signal while the job, and so scope, stays usable.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Rendezvous channel created by each connectService: its send waits for a receiver, and once
     * closed, every later receive returns at once.
     */
    private var isServiceConnected: Channel<Boolean>? = null
    private var iTransactionDoneListener: ITransactionDoneListener? = null
    private var serviceConnection: RemoteServiceConnection? = null

    private val transactionListener = TransactionResultListener()

    // Store the continuation for the current transaction
    private var transactionContinuation: CancellableContinuation<TransactionResult>? = null

    /**
     * Set true in onServiceConnected and false on both disconnect paths; only the non-suspending
     * start checks it.
     */
    var connected: Boolean = false
        private set
    private var service: PridaliaLibInterface? = null

    /**
     * The result is not returned here but arrives through the listener; when not connected the
     * request is only logged and dropped.
     */
    private fun start(data: TransactionInputData) {
        if (connected) {
            GlobalScope.launch(Dispatchers.Main) {
                val json = gson.toJson(data)
                service?.startTransaction(json)
            }
        } else {
            Log.d(Transaction::class.simpleName, "El servicio no esta conectado")
        }
    }

    /**
     * Waits for the connection signal, then throws IllegalStateException if no proxy is set, for
     * example when connectService was never called, so the channel is null and the wait is
     * skipped.
     */
    private suspend fun startTransaction(data: TransactionInputData): TransactionResult {
        // Wait until the service connection has been signalled
        isServiceConnected?.receiveCatching()?.getOrNull()
        checkNotNull(service) { "El servicio no esta conectado" }
        // The continuation is stored before the request is sent, so a result that comes back
        // quickly finds it.
        return suspendCancellableCoroutine { continuation ->
            transactionContinuation = continuation
            // A cancelled caller gives up its place, so later results reach the listener
            continuation.invokeOnCancellation { transactionContinuation = null }

            val json = gson.toJson(data)
            service?.startTransaction(json)
        }
    }

    /**
     * Binding is asynchronous; the service can be used only after onServiceConnected runs, which
     * suspending transactions wait for through the new channel.
     */
    fun connectService() {
        isServiceConnected = Channel<Boolean>()
        serviceConnection = RemoteServiceConnection(scope)

        // setPackage makes this an explicit intent naming the providing package, which bindService
        // requires.
        val intent = Intent("com.alnolix.ecrpayment.aidlservice.AidlService")
        intent.setPackage("com.alnolix.ingp.standalone")
        context.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Does nothing when not bound; the listener is unregistered before unbinding so the service
     * stops calling back.
     */
    fun disconnectService() {
        val serviceConnection = serviceConnection
        if (serviceConnection != null) {
            // Unbind from the service. Android calls onServiceDisconnected only when the service
            // dies, so the connection state is released here.
            // A service that has died can't take the call, and its callback went with it.
            try { service?.unregisterCallback(transactionListener) } catch (_: RemoteException) {}
            context.unbindService(serviceConnection)
            // With these cleared, a later suspending transaction skips the wait and fails its null
            // check instead of waiting on a stale channel.
            this.serviceConnection = null
            service = null
            connected = false
            isServiceConnected = null
        }
    }

    /**
     * Only one listener is kept and registering again replaces it; it gets results from start and
     * any result arriving while no suspending call waits.
     */
    fun registerTransactionDoneListener(iTransactionDoneListener: ITransactionDoneListener) {
        this.iTransactionDoneListener = iTransactionDoneListener
    }

    fun unregisterTransactionDoneListener() {
        iTransactionDoneListener = null
    }

    @Throws(AcquirerNotSupportedException::class, TicketFormatException::class)
    suspend fun startTransaction(voidInput: Void): TransactionResult {
        return startTransaction(voidInput.toTransactionInputData())
    }

    suspend fun startTransaction(saleInput: Sale): TransactionResult {
        return startTransaction(saleInput.toTransactionInputData())
    }

    suspend fun startTransaction(refundInput: Refund): TransactionResult {
        return startTransaction(refundInput.toTransactionInputData())
    }

    suspend fun startTransaction(settlementInput: Settlement): TransactionResult {
        return startTransaction(settlementInput.toTransactionInputData())
    }

    @Throws(AcquirerNotSupportedException::class, TicketFormatException::class)
    fun start(voidInput: Void) {
        start(voidInput.toTransactionInputData())
    }

    fun start(saleInput: Sale) {
        start(saleInput.toTransactionInputData())
    }

    fun start(refundInput: Refund) {
        start(refundInput.toTransactionInputData())
    }

    fun start(settlementInput: Settlement) {
        start(settlementInput.toTransactionInputData())
    }

    inner class TransactionResultListener : PridaliaLibInterfaceListener.Stub() {
        override fun onCallbackFinish(s: String?) {
            // The JSON string from the service is parsed with the shared Gson before being routed.
            val result = gson.fromJson(s, TransactionResult::class.java)

            val continuation = transactionContinuation
            if (continuation != null) {
                // A continuation can only be resumed once, so release it first
                transactionContinuation = null
                // Resume the suspended coroutine with the result
                continuation.resume(result)
            } else {
                // Otherwise hand the result to the registered listener
                iTransactionDoneListener?.onTransactionDone(result)
            }
        }
    }

    inner class RemoteServiceConnection(private val scope: CoroutineScope) : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, boundService: IBinder) {
            // asInterface wraps the binder in a proxy for the AIDL interface; registering the
            // listener at once lets results reach this object.
            service = PridaliaLibInterface.Stub.asInterface(boundService)
            connected = true
            service?.registerCallback(transactionListener)
            // The send runs in scope so it can wait for a receiver without blocking the main
            // thread; closing afterwards lets any later waiter pass straight through.
            scope.launch {
                // Signal a waiting transaction that the service is connected
                isServiceConnected?.send(true)
                isServiceConnected?.close()
            }
        }

        /**
         * Android calls this when the service's process dies; the binding itself stays until
         * unbindService.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            connected = false
            service?.unregisterCallback(transactionListener)
            isServiceConnected = null
            // Only the pending signal is cancelled, so a later connectService can signal again
            job.cancelChildren()
        }
    }

    // Companion object for static-like behavior
    companion object {
        // Initialize the Gson instance with the custom BigDecimal adapter
        private val gson: Gson by lazy {
            // Built once on first use and shared by every Transaction; the registered adapter
            // takes over how BigDecimal fields are written and read.
            GsonBuilder()
                .registerTypeAdapter(BigDecimal::class.java, BigDecimalAdapter())
                .create()
        }
    }
}
