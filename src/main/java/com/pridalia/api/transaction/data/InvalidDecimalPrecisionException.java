package com.pridalia.api.transaction.data;

/**
 * Indica que el monto ingresado contiene mas de dos digitos decimales.
 */
public final class InvalidDecimalPrecisionException extends IllegalArgumentException {
    /**
     * Construye la clase.
     */
    public InvalidDecimalPrecisionException() {
        super("Amount cannot have more than 2 decimal places.");
    }
}
