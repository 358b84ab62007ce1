/*
 * Runs briefly after boot to bring up MainActivity. onCreate registers the notification channel,
 * and onStartCommand then posts a foreground notification under that channel. After that it
 * launches the activity and stops itself. The service keeps no state between starts and does not
 * support binding.
 */
package com.bradarel.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Servicio en primer plano que lanza la app al arrancar el terminal.
 */
public final class BootStarterService extends Service {

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    private static final String CHANNEL_ID = "boot_start_channel";
    private static final int NOTIFICATION_ID = 1001;
    private static final String TAG = "BootStarterService";

    /**
     * Notification channels exist only from API 26. On older versions NotificationCompat ignores
     * the channel id, so skipping creation there is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Inicio automático", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Inicio automático del punto de venta");
            channel.setShowBadge(false);
            NotificationManager mgr = getSystemService(NotificationManager.class);
            if (mgr != null) {
                mgr.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating the channel here ensures it exists before onStartCommand posts a notification
        // on it.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting NovaVenta from boot service...");

        // Build notification required by startForeground()
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API 31 a PendingIntent must declare mutability. FLAG_IMMUTABLE satisfies that, and
        // FLAG_UPDATE_CURRENT reuses request code 0.
        PendingIntent pending = PendingIntent.getActivity(
                this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("NovaVenta");
        builder.setContentText("Iniciando punto de venta...");
        builder.setSmallIcon(android.R.drawable.ic_menu_compass);
        builder.setContentIntent(pending);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = builder.build();

        // If startForeground throws, the service stops at once without launching the activity and
        // asks not to be restarted.
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "startForeground no permitido: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }

        // A failed activity launch is only logged. The service still stops below.
        try {
            Intent launch = new Intent(this, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launch);
            Log.i(TAG, "NovaVenta launched from boot ✓");
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch activity: " + e.getMessage());
        }

        // The service exists only to launch the activity. START_NOT_STICKY keeps the system from
        // recreating it after it stops.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects every bind request.
        return null;
    }
}
