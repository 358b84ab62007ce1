package io.flutter.plugin.common;

/** Host stand-in for Flutter's BinaryMessenger: method calls pass as objects, with no codec. */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result result);
}
