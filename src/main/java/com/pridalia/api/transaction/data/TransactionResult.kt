/*
 * Outcome of a transaction: an approval code plus an optional authorized amount and description
 * code.
 */
package com.pridalia.api.transaction.data

import java.math.BigDecimal

data class TransactionResult(
        var approvalCode: String,
        var authorizedAmount: BigDecimal?,
        var descriptionCode: String?
)
