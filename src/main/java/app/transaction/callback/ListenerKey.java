package app.transaction.callback;

/** Identifies a registered listener. */
public final class ListenerKey {
}
