package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Host stand-in for Flutter's engine: it only holds the Dart side's messenger. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
