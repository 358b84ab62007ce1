/*
 * Transaction request fields with no default for transactionType, a nullable Int currency and a
 * nullable invoiceId.
 */
package com.alnolix.fiservitdapi.transaction.data

import com.alnolix.fiservitdapi.transaction.constants.TransactionTypes
import java.math.BigDecimal

data class TransactionInputData (
    var transactionType: TransactionTypes,
    var amount: BigDecimal = BigDecimal(0),
    var invoiceId: Int?=null,
    var currency: Int?=null,
    var acquirerId: Int?=null
)
