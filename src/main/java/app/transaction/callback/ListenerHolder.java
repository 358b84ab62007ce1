package app.transaction.callback;

/** A listener registered on a connection. */
public final class ListenerHolder {
}
