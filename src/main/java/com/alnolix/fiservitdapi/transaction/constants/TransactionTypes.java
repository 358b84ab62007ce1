package com.alnolix.fiservitdapi.transaction.constants;

/**
 * Contiene a las transacciones.
 */
public enum TransactionTypes {
    /**
     * Transaccion de cobro sobre un instrumento de pago.
     */
    SALE,
    /**
     * Transaccion de anulacion de un cobro.
     */
    VOID,
    /**
     * Cierre batch.
     */
    SETTLEMENT,
    /**
     * Transaccion de devolucion de un cobro.
     */
    REFUND,
    /**
     * Transaccion de administracion de un instrumento de pago.
     */
    ADMIN,
}
