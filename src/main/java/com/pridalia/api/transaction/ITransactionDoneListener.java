package com.pridalia.api.transaction;

import com.pridalia.api.transaction.data.TransactionResult;

/**
 * Interfaz que informa cuando una transaccion ha sido procesada.
 */
public interface ITransactionDoneListener {
    /**
     * Metodo invocado cuando una transaccion ha sido procesada.
     *
     * @param transactionResult Los datos de la transaccion.
     */
    void onTransactionDone(TransactionResult transactionResult);
}
