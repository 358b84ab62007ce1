package app.transaction.callback;

import java.util.HashMap;
import java.util.Map;

/** A connected API: its client and its listeners by key (the null key allowed). */
public final class ApiConnection {
    public final Object client;
    public final Map<ListenerKey, ListenerHolder> listeners = new HashMap<>();

    public ApiConnection(Object client) {
        this.client = client;
    }
}
