package com.bradarel.pos;

import android.content.Context;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {
    private PridaliaPlugin pridaliaPlugin;
    private PrinterPlugin printerPlugin;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        Context applicationContext = getApplicationContext();
        this.pridaliaPlugin = new PridaliaPlugin(applicationContext, this);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.bradarel.pos/pridalia").setMethodCallHandler(this.pridaliaPlugin);
        Context applicationContext2 = getApplicationContext();
        this.printerPlugin = new PrinterPlugin(applicationContext2);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.bradarel.pos/printer").setMethodCallHandler(this.printerPlugin);
    }

    @Override
    public void onDestroy() {
        PridaliaPlugin pridaliaPlugin = this.pridaliaPlugin;
        if (pridaliaPlugin != null) {
            pridaliaPlugin.dispose();
        }
        PrinterPlugin printerPlugin = this.printerPlugin;
        if (printerPlugin != null) {
            printerPlugin.dispose();
        }
        super.onDestroy();
    }
}
