package com.alnolix.fiservitdapi.transaction.data;

public final class TransactionInputKt {
    /**
     * Convierte el objeto {@link com.alnolix.fiservitdapi.transaction.data.TransactionInput} en un objeto {@link TransactionInputData}.
     *
     * @return El objeto {@link TransactionInputData}.
     */
    public static TransactionInputData toTransactionInputData(TransactionInput transactionInput) {
        return new TransactionInputData(transactionInput.getTransactionType(), transactionInput.getAmount(), transactionInput.getTicketNro(), transactionInput.getCurrency().getCode(), transactionInput.getAcquirerId());
    }
}
