/*
 * Transaction request whose defaults describe a zero-amount sale in Currencies.UY; ticketNro and
 * acquirerId stay null unless set, and every field is mutable.
 */
package com.alnolix.fiservitdapi.transaction.data

import com.alnolix.fiservitdapi.transaction.constants.Currencies
import com.alnolix.fiservitdapi.transaction.constants.TransactionTypes
import java.math.BigDecimal

data class TransactionInput (
    var transactionType: TransactionTypes = TransactionTypes.SALE,
    var amount: BigDecimal = BigDecimal(0),
    var ticketNro: Int?=null,
    var currency: Currencies= Currencies.UY,
    var acquirerId: Int?=null
)
