/*
 * Reacts to device boot broadcasts by starting BootStarterService, which then opens the main
 * activity. The receiver does nothing for other actions or on API 34 and later.
 */
package com.bradarel.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Recibe el evento de arranque del dispositivo y lanza BootStarterService.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver continues only for the standard boot-completed action or the quick-boot
        // power-on action; any other intent returns here.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (!"android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
                return;
            }
        }
        // Android 14+ (API 34): no se lanza el servicio de arranque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.i("BootReceiver", "Android " + Build.VERSION.SDK_INT + ": sin arranque autom\u00e1tico");
            return;
        }
        Log.i("BootReceiver", "Device booted \u2014 starting NovaVenta via service");
        Intent starter = new Intent(context, BootStarterService.class);
        // From API 26, a service started from the background must be started as a foreground
        // service. BootStarterService meets that by calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(starter);
        } else {
            context.startService(starter);
        }
    }
}
