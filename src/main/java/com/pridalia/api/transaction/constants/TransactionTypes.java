package com.pridalia.api.transaction.constants;

/**
 * Contiene a los tipos de transacciones que se pueden realizar.
 */
public enum TransactionTypes {
    /**
     * Transaccion de compra.
     */
    SALE,
    /**
     * Transaccion de anulacion.
     */
    VOID,
    /**
     * Transaccion de baja de lote.
     */
    SETTLEMENT,
    /**
     * Transaccion de devolucion.
     */
    REFUND
}
