/*
 * Bridges a Flutter method channel to a card payment SDK. `onMethodCall` routes each method name,
 * and most names answer at once with a fixed value. `startSale` first checks that the payment
 * app's package is installed. It then does the SDK work on a coroutine: bind, wait, build the
 * sale, run it, unbind. It replies on the main thread. `dispose` cancels any coroutine still
 * running.
 */
package com.bradarel.pos

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.pridalia.api.transaction.Transaction
import com.pridalia.api.transaction.constants.Currencies
import com.pridalia.api.transaction.data.Sale
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PridaliaPlugin(
    private val context: Context,
    private val activity: Activity? = null,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.bradarel.pos/pridalia"
        private const val PRIDALIA_PACKAGE = "com.alnolix.ingp.standalone"
    }

    private val TAG = "PridaliaPlugin"
    /**
     * `SupervisorJob` keeps one failed sale from cancelling the scope, so later sales can still
     * launch until `dispose` cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * `connectService`, `disconnectService` and `cancelSale` report success without touching the
     * SDK. `bringToFront` always reports false.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connectService"       -> result.success(true)
            "bringToFront"         -> result.success(false)
            "disconnectService"    -> result.success(true)
            "isServiceAvailable"   -> {
                val installed = isPridaliaInstalled()
                Log.i(TAG, "isServiceAvailable → $installed")
                result.success(installed)
            }
            "startSale"            -> startSale(call, result)
            "cancelSale"           -> result.success(true)
            "moveToBackground"     -> result.success(activity?.moveTaskToBack(true) ?: false)
            else                   -> result.notImplemented()
        }
    }

    /**
     * `getPackageInfo` throws `NameNotFoundException` when the package is absent, so reaching the
     * next line means it is installed.
     */
    private fun isPridaliaInstalled(): Boolean {
        return try {
            context.packageManager.getPackageInfo(PRIDALIA_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun startSale(call: MethodCall, result: MethodChannel.Result) {
        if (!isPridaliaInstalled()) {
            result.error("SDK_NOT_LINKED", "Pridalia no instalado", null)
            return
        }

        // `return result.error(...)` answers the call and leaves `startSale` in one step, since
        // both return `Unit`.
        val amount = call.argument<Double>("amount")
            ?: return result.error("INVALID_ARGS", "amount requerido", null)
        // Any value other than `"USD"`, including a missing one, ends up as `Currencies.UY` at the
        // currency choice below.
        val currencyStr    = call.argument<String>("currency") ?: "UYU"
        val preregisteredCard = call.argument<Boolean>("preregistered") ?: false

        Log.i(TAG, "startSale amount=$amount currency=$currencyStr preregistered=$preregisteredCard")

        scope.launch {
            // Usar Activity si está disponible, si no el Context de la aplicación
            val sdkContext = activity ?: context
            // Each sale gets its own `Transaction`, which the `finally` block unbinds.
            val transaction = Transaction(sdkContext)
            try {
                transaction.connectService()

                // Espera a que el servicio se ligue; más tiempo si la tarjeta está pre-registrada
                val settleMs = if (preregisteredCard) 1500L else 600L
                Log.i(TAG, "Waiting ${settleMs}ms for service bind${if (preregisteredCard) " + ITD propagation" else ""}...")
                if (settleMs > 0) delay(settleMs)

                val currency = if (currencyStr == "USD") Currencies.USD else Currencies.UY

                // Redondear monto a 2 decimales antes de enviar al SDK
                val amountBd   = BigDecimal(amount.toString()).setScale(2, RoundingMode.HALF_UP)
                val sale = Sale(amountBd, currency)
                Log.i(TAG, "Sale amount: $amountBd (scale=${amountBd.scale()})")
                // autoInvoice: se deriva del timestamp en ms y se asigna por reflexión
                run {
                    try {
                        val f = Sale::class.java.getDeclaredField("invoiceId")
                        f.isAccessible = true
                        // The current milliseconds modulo 1,000,000 give a value from 0 to 999999,
                        // which fits an `Int`. A clock ending in …678901 gives 678901.
                        val autoInvoice = (System.currentTimeMillis() % 1_000_000).toInt()
                        f.set(sale, autoInvoice)
                        Log.i(TAG, "autoInvoice=$autoInvoice set on Sale")
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not set invoiceId: ${e.message}")
                    }
                }
                Log.i(TAG, "startTransaction(Sale($amount, $currency, autoInvoice)) via ${sdkContext.javaClass.simpleName}...")

                // This call waits for the transaction's outcome on the IO thread, so the main
                // thread stays free.
                val txResult = transaction.startTransaction(sale)

                Log.i(TAG, "✓ RESULTADO: approval=${txResult?.approvalCode} desc=${txResult?.descriptionCode} amount=${txResult?.authorizedAmount}")

                if (txResult == null) {
                    withContext(Dispatchers.Main) { result.error("PRIDALIA_ERROR", "Sin respuesta", null) }
                    return@launch
                }

                // Channel replies are sent on the main thread, so every `result` call in the
                // coroutine switches there first.
                withContext(Dispatchers.Main) {
                    val approvalCode     = txResult.approvalCode ?: ""
                    // When the SDK gives no authorized amount, the requested amount is reported
                    // instead.
                    val authorizedAmount = txResult.authorizedAmount?.toDouble() ?: amount
                    val description      = txResult.descriptionCode ?: ""
                    result.success(mapOf(
                        "approvalCode"     to approvalCode,
                        "authorizedAmount" to authorizedAmount,
                        "descriptionCode"  to description,
                    ))
                }
            } catch (e: Exception) {
                Log.e(TAG, "startSale error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    result.error("PRIDALIA_ERROR", e.message ?: "Error", null)
                }
            } finally {
                // The binding is released however the sale ends, as each sale binds anew.
                transaction.disconnectService()
            }
        }
    }

    /**
     * Cancelling runs each pending sale's `finally`, so its service is still unbound.
     */
    fun dispose() { scope.cancel() }
}
