package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Host stand-in for the app's Dart side: sends a method call on a channel, as the Flutter UI does,
 * and runs the main looper until the reply comes (60 s at most). toString gives the reply as
 * "success VALUE", "error CODE MESSAGE" or "notImplemented".
 */
public final class DartSide implements MethodChannel.Result {
    public Object value;
    private volatile String reply;

    public static DartSide call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        DartSide side = new DartSide();
        messenger.send(channel, new MethodCall(method, arguments), side);
        long end = System.currentTimeMillis() + 60_000;
        while (side.reply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return side;
    }

    @Override
    public void success(Object result) {
        value = result;
        reply = "success " + result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        value = errorCode;
        reply = "error " + errorCode + " " + errorMessage;
    }

    @Override
    public void notImplemented() {
        reply = "notImplemented";
    }

    @Override
    public String toString() {
        return reply == null ? "no reply" : reply;
    }
}
