/*
 * Describes cancelling an earlier ticket by number and currency, optionally for one acquirer. It
 * converts this to a VOID transaction input after validation.
 */
package com.pridalia.api.transaction.data

import com.pridalia.api.transaction.constants.Acquirers
import com.pridalia.api.transaction.constants.Currencies
import com.pridalia.api.transaction.constants.TransactionTypes

data class Void(
        var ticketNro: Int,
        var currency: Currencies,
        var acquirer: Acquirers? = null
) {
    @Throws(AcquirerNotSupportedException::class, TicketFormatException::class)
    private fun dataValidation() {
        // Accepts 1 to 9999, so both 0 and 10000 throw.
        if (1 > ticketNro || ticketNro >= 10000)
            throw TicketFormatException()

        // ALL is rejected, but a null acquirer is allowed.
        if(acquirer == Acquirers.ALL)
            throw AcquirerNotSupportedException()
    }

    @Throws(AcquirerNotSupportedException::class, TicketFormatException::class)
    internal fun toTransactionInputData(): TransactionInputData {
        dataValidation()
        // The ticket number is carried in the invoiceId field.
        return TransactionInputData(transactionType = TransactionTypes.VOID, invoiceId = ticketNro, acquirerId = acquirer?.id, currency = currency.code)
    }
}
