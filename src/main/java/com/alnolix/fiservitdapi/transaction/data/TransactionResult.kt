/*
 * Outcome of a transaction: approvalCode is required, while authorizedAmount and descriptionCode
 * may be null.
 */
package com.alnolix.fiservitdapi.transaction.data

import java.math.BigDecimal

data class TransactionResult (
    var approvalCode: String,
    var authorizedAmount: BigDecimal?,
    var descriptionCode: String?
)
