/*
 * Drives the payment channel and two transaction SDKs against the payment device from
 * Devices("payment"), which records every request as JSON. Suspending SDK calls run on an IO
 * coroutine through await while the test thread keeps idling the main looper, so replies posted
 * there can arrive. The tests cover channel answers and errors, the minor-unit amount format of
 * one SDK and the plain format of the other, and input validation. They also check reconnecting
 * after the service drops and stopping after disconnect.
 */
package com.bradarel.pos

import android.content.ComponentName
import android.os.Looper
import com.alnolix.fiservitdapi.transaction.data.TransactionInput
import com.alnolix.fiservitdapi.transaction.data.TransactionInputData
import com.alnolix.fiservitdapi.transaction.data.TransactionInputKt
import com.pridalia.api.transaction.Transaction
import com.pridalia.api.transaction.constants.Acquirers
import com.pridalia.api.transaction.constants.Currencies
import com.pridalia.api.transaction.data.AcquirerNotSupportedException
import com.pridalia.api.transaction.data.BigDecimalAdapter
import com.pridalia.api.transaction.data.InvalidDecimalPrecisionException
import com.pridalia.api.transaction.data.NegativeAmountException
import com.pridalia.api.transaction.data.Refund
import com.pridalia.api.transaction.data.Sale
import com.pridalia.api.transaction.data.Settlement
import com.pridalia.api.transaction.data.TicketFormatException
import com.pridalia.api.transaction.data.TransactionResult
import com.pridalia.api.transaction.data.Void
import host.Devices
import java.math.BigDecimal
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val channel = PridaliaPlugin.CHANNEL

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs a suspending SDK call off the main thread while the main looper runs. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> await(block: suspend () -> T): T {
        // The call runs off the test thread, which must keep idling the main looper or the
        // service's callbacks would never run and the call would never finish.
        val call = GlobalScope.async(Dispatchers.IO) { block() }
        // The wait gives up after 30 seconds, so the assertion below fails rather than hanging.
        val end = System.currentTimeMillis() + 30_000
        while (!call.isCompleted && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        assertTrue(call.isCompleted)
        // The call has completed, so runBlocking returns at once. A failed call rethrows its
        // exception here, which is what lets assertThrows observe SDK failures.
        return runBlocking { call.await() }
    }

    @Test
    fun housekeepingAnswersAndServiceAvailabilityFollowsThePaymentApp() {
        val started = Started("")
        // isServiceAvailable answers false until Devices("payment") exists, then true for the same
        // started activity.
        assertEquals("success false", started.call(channel, "isServiceAvailable").toString())
        Devices("payment")
        assertEquals("success true", started.call(channel, "isServiceAvailable").toString())
        assertEquals("success true", started.call(channel, "moveToBackground").toString())
        // refund is not a method of this channel, so it answers notImplemented.
        assertEquals("notImplemented", started.call(channel, "refund").toString())
    }

    @Test
    fun saleReturnsThePaymentAppsApproval() {
        val started = Started("payment")
        // The channel sends the amount in minor units: 125.5 goes out as "12550", and USD is sent
        // as currency 840.
        val reply = started.call(channel, "startSale", mapOf("amount" to 125.5, "currency" to "USD"))
        val answer = reply.value as Map<*, *>
        assertEquals(125.5, answer["authorizedAmount"])
        assertEquals("APROBADA SALE", answer["descriptionCode"])
        // The approval code is six digits, and the invoice id sent is within 0..999999.
        assertTrue((answer["approvalCode"] as String).matches(Regex("\\d{6}")))
        val request = started.devices.payment.requests.single()
        assertEquals("12550", request["amount"].asString)
        assertEquals(840, request["currency"].asInt)
        assertTrue(request["invoiceId"].asInt in 0..999_999)
        // A sale in EUR is sent as currency 858, the same number the UY requests use below.
        started.call(channel, "startSale", mapOf("amount" to 10.0, "currency" to "EUR"))
        assertEquals(858, started.devices.payment.requests[1]["currency"].asInt)
    }

    @Test
    fun saleErrors() {
        // Without the payment device the channel answers SDK_NOT_LINKED.
        assertEquals("error SDK_NOT_LINKED Pridalia no instalado", Started("").call(channel, "startSale", mapOf("amount" to 1.0)).toString())
        val started = Started("payment")
        assertEquals("error INVALID_ARGS amount requerido", started.call(channel, "startSale", mapOf<String, Any>()).toString())
        // A missing amount is refused by the channel as INVALID_ARGS, while a negative amount
        // passes the SDK's own message through. The failed sale's service binding must still be
        // released.
        assertEquals("error PRIDALIA_ERROR Amount cannot be negative.", started.call(channel, "startSale", mapOf("amount" to -5.0)).toString())
        // The failed sale's binding is released too.
        await { while (shadowOf(app).unboundServiceConnections.isEmpty()) Thread.sleep(5) }
    }

    @Test
    fun pridaliaSdkSendsEachTransactionInMinorUnitsAndAnswersStartThroughTheListener() {
        val payment = Devices("payment").payment
        val transaction = Transaction(app)
        transaction.connectService()
        // Each kind is sent with its amount as minor-unit digits: 12.50 becomes "1250" and 0.05
        // becomes "005". Void and settlement, which carry no amount, send "000".
        val sale = await { transaction.startTransaction(Sale(BigDecimal("12.50"), Currencies.USD)) }
        assertEquals(BigDecimal("12.50"), sale.authorizedAmount)
        await { transaction.startTransaction(Refund(BigDecimal("0.05"), Currencies.UY)) }
        await { transaction.startTransaction(Void(15, Currencies.UY, Acquirers.CABAL)) }
        await { transaction.startTransaction(Settlement(Acquirers.ANDA)) }
        // Void adds invoiceId and acquirerId. Settlement sends acquirerId with no currency.
        assertEquals(listOf(
            """{"transactionType":"SALE","amount":"1250","currency":840}""",
            """{"transactionType":"REFUND","amount":"005","currency":858}""",
            """{"transactionType":"VOID","amount":"000","invoiceId":15,"currency":858,"acquirerId":3}""",
            """{"transactionType":"SETTLEMENT","amount":"000","acquirerId":17}"""), payment.requests.map { it.toString() })
        val done = ArrayList<TransactionResult>()
        // start returns nothing. The approval arrives through the registered listener once the
        // main looper runs.
        transaction.registerTransactionDoneListener { done += it }
        transaction.start(Sale(BigDecimal("3.00"), Currencies.UY))
        idle()
        assertEquals(BigDecimal("3.00"), done.single().authorizedAmount)
    }

    /**
     * Before connecting a transaction fails; a result with no listener is dropped without a crash;
     * a dropped service is connected again; disconnectService ends the connection at once.
     */
    private fun assertConnectionLifecycle(connect: () -> Unit, sale: suspend () -> Any, start: () -> Unit, disconnect: () -> Unit, connected: () -> Boolean) {
        // The helper checks the connection lifecycle on whichever SDK the callers pass in.
        val payment = Devices("payment").payment
        // Before connectService, a sale fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { await { sale() } }
        connect()
        idle()
        val crashes = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Uncaught exceptions on the main thread are collected instead of crashing the run, so a
        // result with no listener would show up in the list. The original handler is restored
        // right after.
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        start()
        idle()
        main.uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), crashes)
        // The service drop is simulated on the last bound connection. Connecting again must let
        // the next sale through.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(ComponentName(app, "payment"))
        connect()
        await { sale() }
        // Disconnecting must end the connection at once, so the later start sends nothing. Two
        // requests remain: the start before the drop and the sale after reconnecting.
        disconnect()
        assertFalse(connected())
        start()
        idle()
        assertEquals(2, payment.requests.size)
    }

    @Test
    fun bothSdksConnectAgainAfterTheServiceDropsAndStopOnceDisconnected() {
        val pridalia = Transaction(app)
        val sale = Sale(BigDecimal("1.00"), Currencies.UY)
        // The same lifecycle is checked for both SDKs, each with its own Devices("payment")
        // device.
        assertConnectionLifecycle(pridalia::connectService, { pridalia.startTransaction(sale) }, { pridalia.start(sale) }, pridalia::disconnectService, pridalia::connected)
        // This SDK takes a TransactionInput for startTransaction but a TransactionInputData,
        // converted from it, for start.
        val fiserv = com.alnolix.fiservitdapi.transaction.Transaction(app)
        val input = TransactionInput(amount = BigDecimal("1.00"))
        assertConnectionLifecycle(fiserv::connectService, { fiserv.startTransaction(input) }, { fiserv.start(TransactionInputKt.toTransactionInputData(input)) }, fiserv::disconnectService, fiserv::connected)
    }

    @Test
    fun pridaliaSdkRefusesInvalidInput() {
        val transaction = Transaction(app)
        // start refuses invalid input: a negative amount, three decimals such as 1.005, ticket 0
        // or 10000, and the ALL acquirer on a void.
        assertThrows(NegativeAmountException::class.java) { transaction.start(Sale(BigDecimal("-1"), Currencies.UY)) }
        assertThrows(InvalidDecimalPrecisionException::class.java) { transaction.start(Refund(BigDecimal("1.005"), Currencies.UY)) }
        for (ticket in listOf(0, 10_000)) {
            assertThrows(TicketFormatException::class.java) { transaction.start(Void(ticket, Currencies.UY)) }
        }
        assertThrows(AcquirerNotSupportedException::class.java) { transaction.start(Void(1, Currencies.UY, Acquirers.ALL)) }
    }

    @Test
    fun pridaliaAmountsRoundTripThroughMinorUnitDigits() {
        // The adapter writes an amount as minor-unit digits inside a JSON string. Reading it back
        // gives an equal BigDecimal, scale included, so "1250" returns 12.50.
        val adapter = BigDecimalAdapter()
        for ((amount, digits) in listOf("12.50" to "1250", "0.05" to "005")) {
            assertEquals("\"$digits\"", adapter.toJson(BigDecimal(amount)))
            assertEquals(BigDecimal(amount), adapter.fromJson("\"$digits\""))
        }
    }

    @Test
    fun fiservSdkSendsPlainAmountsAndHandsLaterResultsToTheListener() {
        val payment = Devices("payment").payment
        val transaction = com.alnolix.fiservitdapi.transaction.Transaction(app)
        transaction.connectService()
        val input = TransactionInput(amount = BigDecimal("12.5"), currency = com.alnolix.fiservitdapi.transaction.constants.Currencies.USD)
        // This SDK sends the amount as written, "12.5", not in minor units.
        assertEquals(BigDecimal("12.5"), await { transaction.startTransaction(input) }.authorizedAmount)
        assertEquals("""{"transactionType":"SALE","amount":"12.5","currency":840}""", payment.requests.single().toString())
        val done = ArrayList<com.alnolix.fiservitdapi.transaction.data.TransactionResult>()
        transaction.registerTransactionDoneListener { done += it }
        // A refund started through start is reported to the done listener after the main looper
        // idles.
        transaction.start(TransactionInputData(com.alnolix.fiservitdapi.transaction.constants.TransactionTypes.REFUND, BigDecimal("2.00")))
        idle()
        assertEquals(BigDecimal("2.00"), done.single().authorizedAmount)
    }
}
