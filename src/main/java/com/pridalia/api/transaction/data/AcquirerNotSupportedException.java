package com.pridalia.api.transaction.data;

/**
 * Indica que el adquirente elegido no es soportado.
 */
public final class AcquirerNotSupportedException extends Exception {
    /**
     * Construye la clase.
     */
    public AcquirerNotSupportedException() {
        super("Acquirer not supported. Operation doesn't support generic specification.");
    }
}
