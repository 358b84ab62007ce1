/*
 * Describes a sale by amount, currency and optional invoice id, and converts it to a SALE
 * transaction input after the same amount checks as a refund.
 */
package com.pridalia.api.transaction.data

import com.pridalia.api.transaction.constants.Currencies
import com.pridalia.api.transaction.constants.TransactionTypes
import java.math.BigDecimal

data class Sale(
        var amount: BigDecimal,
        var currency: Currencies
) {
    /** Invoice number sent with the sale; PridaliaPlugin sets it by reflection. */
    var invoiceId: Int? = null

    private fun dataValidation() {
        if(amount < BigDecimal.ZERO)
            throw NegativeAmountException()

        // Scale is checked, not value, so 2.500 throws even though it equals 2.5.
        if(amount.scale() > 2)
            throw InvalidDecimalPrecisionException()
    }

    internal fun toTransactionInputData(): TransactionInputData {
        dataValidation()
        return TransactionInputData(transactionType = TransactionTypes.SALE, amount = amount, invoiceId = invoiceId, currency = currency.code)
    }
}
