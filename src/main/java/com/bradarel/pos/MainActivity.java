/*
 * Hosts the Flutter UI and wires two native plugins to their MethodChannels when the engine is
 * configured, then disposes them when the activity is destroyed.
 */
package com.bradarel.pos;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {
    private PridaliaPlugin pridaliaPlugin;
    private PrinterPlugin printerPlugin;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The plugin gets the application context, so it does not hold the activity through that
        // argument. The activity itself is passed separately.
        this.pridaliaPlugin = new PridaliaPlugin(getApplicationContext(), this);
        // Each plugin is bound to its own channel name on the engine's binary messenger. Dart
        // calls on other names reach neither plugin.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PridaliaPlugin.CHANNEL).setMethodCallHandler(this.pridaliaPlugin);
        this.printerPlugin = new PrinterPlugin(getApplicationContext());
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PrinterPlugin.CHANNEL).setMethodCallHandler(this.printerPlugin);
    }

    @Override
    public void onDestroy() {
        // The fields stay null until configureFlutterEngine runs, so these checks cover a destroy
        // that happens before then.
        if (pridaliaPlugin != null) {
            pridaliaPlugin.dispose();
        }
        if (printerPlugin != null) {
            printerPlugin.dispose();
        }
        // The plugins are released before the superclass tears down the activity.
        super.onDestroy();
    }
}
