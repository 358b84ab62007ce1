package com.alnolix.fiservitdapi.transaction.data;

public final class TransactionInputKt {
    /**
     * Convierte el objeto {@link com.alnolix.fiservitdapi.transaction.data.TransactionInput} en un objeto {@link TransactionInputData}.
     *
     * @return El objeto {@link TransactionInputData}.
     */
    public static final TransactionInputData toTransactionInputData(TransactionInput transactionInput) {
        return new TransactionInputData(transactionInput.getTransactionType(), transactionInput.getAmount(), transactionInput.getTicketNro(), Integer.valueOf(transactionInput.getCurrency().getCode()), transactionInput.getAcquirerId());
    }
}
