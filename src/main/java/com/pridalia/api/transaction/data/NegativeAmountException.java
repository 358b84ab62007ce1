package com.pridalia.api.transaction.data;

/**
 * Indica que el monto es negativo.
 */
public final class NegativeAmountException extends IllegalArgumentException {
    /**
     * Construye la clase.
     */
    public NegativeAmountException() {
        super("Amount cannot be negative.");
    }
}
