package dispatch;

import java.util.Map;

/**
 * Runs when its task completes: removes its payload (the task source) from the payload map of its
 * target, the dispatch callback that recorded it.
 */
public final class DispatchCallback implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;
    public final boolean flag;

    public DispatchCallback(Object target, Object payload, int kind, boolean flag) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        ((Map<?, ?>) ((DispatchCallback) target).payload).remove(payload);
    }
}
