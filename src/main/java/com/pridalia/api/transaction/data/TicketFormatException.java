package com.pridalia.api.transaction.data;

/**
 * Indica que el numero de ticket ingresado no cumple con el formato correcto.
 */
public final class TicketFormatException extends Exception {
    public TicketFormatException() {
        super("Ticket number out of range. It must be between 1 and 9999.");
    }
}
