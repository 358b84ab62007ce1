/*
 * Binds to a remote payment service over AIDL, sends transaction requests to it as JSON, and
 * delivers each JSON result either to a suspended caller or to a registered listener.
 * connectService must run first: the binding callback stores the service interface, registers the
 * result listener and signals a channel, which startTransaction waits on before sending. Results
 * arrive in TransactionResultListener, which resumes the pending continuation if startTransaction
 * is waiting and otherwise forwards to the done listener, so the start path reports only through
 * registerTransactionDoneListener. The service reference, connected flag, channel and continuation
 * are shared between callers and the binder callbacks.
 */
package com.alnolix.fiservitdapi.transaction

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.pridalia.api.lib.PridaliaLibInterface
import com.pridalia.api.lib.PridaliaLibInterfaceListener
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alnolix.fiservitdapi.transaction.data.BigDecimalAdapter
import com.alnolix.fiservitdapi.transaction.data.TransactionInput
import com.alnolix.fiservitdapi.transaction.data.TransactionInputData
import com.alnolix.fiservitdapi.transaction.data.TransactionResult
import com.alnolix.fiservitdapi.transaction.data.TransactionInputKt

import java.math.BigDecimal

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel

class Transaction(private val context: Context) {

    private val job = Job()
    /**
     * Coroutines launched here run on the main thread, and job is kept so onServiceDisconnected
     * can cancel them.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main)
    private val transactionListener = TransactionResultListener()
    private var service: PridaliaLibInterface? = null
    var connected = false
        private set
    private var serviceConnection: RemoteServiceConnection? = null
    private var iTransactionDoneListener: ITransactionDoneListener? = null
    /**
     * A new channel is made on each connectService call and carries one true value before being
     * closed.
     */
    private var isServiceConnected: Channel<Boolean>? = null
    /**
     * Only one pending call is tracked, so a newer startTransaction replaces the stored
     * continuation.
     */
    private var transactionContinuation: CancellableContinuation<TransactionResult>? = null

    fun connectService() {
        val service = RemoteServiceConnection(scope)
        isServiceConnected = Channel()
        serviceConnection = service

        // The package name makes the intent explicit, which bindService requires, and
        // BIND_AUTO_CREATE starts the service if it is not already running.
        Intent("com.alnolix.ecrpayment.aidlservice.AidlService").let { serviceIntent ->
            serviceIntent.`package` = "com.alnolix.ingp.standalone"
            context.bindService(serviceIntent, service, Context.BIND_AUTO_CREATE)
        }
    }

    fun disconnectService() {
        serviceConnection?.let { service ->
            // Android calls onServiceDisconnected only when the service dies, so the connection
            // state is released here.
            // A service that has died can't take the call, and its callback went with it.
            try { this.service?.unregisterCallback(transactionListener) } catch (_: RemoteException) {}
            context.unbindService(service)
            serviceConnection = null
            this.service = null
            connected = false
            isServiceConnected = null
        }
    }

    fun registerTransactionDoneListener(iTransactionDoneListener: ITransactionDoneListener) {
        this.iTransactionDoneListener = iTransactionDoneListener
    }

    /**
     * No continuation is stored here, so the result reaches iTransactionDoneListener through
     * onCallbackFinish; when not connected the request is dropped after a log line.
     */
    fun start(transactionInputData: TransactionInputData) {
        if (connected)
            scope.launch {
                val transactionInputDataToJson = gson.toJson(transactionInputData)
                service?.startTransaction(transactionInputDataToJson)
            }
        else
            Log.d("PridaliaItdLib", "El servicio no esta conectado")
    }

    suspend fun startTransaction(input: TransactionInput): TransactionResult {
        // Wait until the connection signals that the service is bound
        isServiceConnected?.receiveCatching()?.getOrNull()
        // If connectService was never called, the channel is null and no wait happens, so this
        // check throws IllegalStateException unless a service is already bound.
        checkNotNull(service) { "El servicio no esta conectado" }
        // The continuation is kept so onCallbackFinish can resume this call with the parsed
        // result, and released if this call is cancelled first.
        return suspendCancellableCoroutine { continuation ->
            transactionContinuation = continuation
            continuation.invokeOnCancellation { transactionContinuation = null }
            // The input is converted to TransactionInputData and serialised with the shared Gson,
            // the same wire format that start sends.
            val transactionInputDataToJson = gson.toJson(TransactionInputKt.toTransactionInputData(input))
            service?.startTransaction(transactionInputDataToJson)
        }
    }

    fun unregisterTransactionDoneListener() {
        iTransactionDoneListener = null
    }

    inner class RemoteServiceConnection(private val scope: CoroutineScope) :
        ServiceConnection {
        override fun onServiceConnected(name: ComponentName, boundService: IBinder) {
            // asInterface wraps the raw binder so its calls go through the generated AIDL
            // interface.
            this@Transaction.service = PridaliaLibInterface.Stub.asInterface(boundService)
            connected = true
            // Registering on every bind lets results reach TransactionResultListener without a
            // separate setup call.
            this@Transaction.service?.registerCallback(transactionListener)
            scope.launch {
                // send suspends until a startTransaction receives the value, which is why it runs
                // in a coroutine; closing afterwards lets later receivers return at once.
                isServiceConnected?.send(true)
                isServiceConnected?.close()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@Transaction.service = null
            connected = false
            this@Transaction.service?.unregisterCallback(transactionListener)
            isServiceConnected = null
            // Cancelling the job's children cancels a pending connection signal, while the scope
            // stays usable for a later connectService.
            job.cancelChildren()
        }
    }

    inner class TransactionResultListener : PridaliaLibInterfaceListener.Stub() {
        override fun onCallbackFinish(json: String?) {
            // BigDecimal fields are parsed through the BigDecimalAdapter registered on the shared
            // Gson.
            val fromJson = gson.fromJson(json, TransactionResult::class.java)
            transactionContinuation?.let { continuation ->
                // A continuation can only be resumed once, so release it first
                transactionContinuation = null
                continuation.resume(fromJson)
            } ?: run {
                // This branch runs when no startTransaction is waiting, for example after start,
                // or after the waiting call was cancelled and cleared its continuation.
                iTransactionDoneListener?.onTransactionDone(fromJson)
            }
        }
    }

    companion object {
        /**
         * The instance is shared by every Transaction and built on first use, so the adapter is
         * registered only once.
         */
        private val gson: Gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(BigDecimal::class.java, BigDecimalAdapter())
                .create()
        }
    }
}
