/*
 * Describes a settlement, optionally for one acquirer, as a SETTLEMENT transaction input that
 * carries no amount.
 */
package com.pridalia.api.transaction.data

import com.pridalia.api.transaction.constants.Acquirers
import com.pridalia.api.transaction.constants.TransactionTypes

data class Settlement(
        var acquirer: Acquirers? = null
) {
    internal fun toTransactionInputData(): TransactionInputData {
        // A null acquirer leaves acquirerId null.
        return TransactionInputData(transactionType = TransactionTypes.SETTLEMENT, acquirerId = acquirer?.id)
    }
}
