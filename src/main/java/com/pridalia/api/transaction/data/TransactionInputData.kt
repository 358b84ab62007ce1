/*
 * Common transaction payload: each request type fills only its own fields, leaving amount zero and
 * the others null.
 */
package com.pridalia.api.transaction.data

import com.pridalia.api.transaction.constants.TransactionTypes
import java.math.BigDecimal

internal data class TransactionInputData(
        var transactionType: TransactionTypes,
        var amount: BigDecimal = 0.toBigDecimal(),
        var invoiceId: Int? = null,
        var currency: Int? = null,
        var acquirerId: Int? = null
)
