/*
 * Describes a refund by amount and currency, and converts it to a REFUND transaction input. It
 * validates first, so a bad amount throws instead of being passed on.
 */
package com.pridalia.api.transaction.data

import com.pridalia.api.transaction.constants.Currencies
import com.pridalia.api.transaction.constants.TransactionTypes
import java.math.BigDecimal

data class Refund(
        var amount: BigDecimal,
        var currency: Currencies
) {
    private fun dataValidation() {
        if(amount < BigDecimal.ZERO)
            throw NegativeAmountException()

        // 1.005 has scale 3 and throws, while 1.50 passes.
        if(amount.scale() > 2)
            throw InvalidDecimalPrecisionException()
    }

    internal fun toTransactionInputData(): TransactionInputData {
        dataValidation()
        return TransactionInputData(transactionType = TransactionTypes.REFUND, amount = amount, currency = currency.code)
    }
}
