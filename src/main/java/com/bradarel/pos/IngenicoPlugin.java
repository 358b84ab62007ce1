/*
 * Exposes a thermal printer bound as an Android service to Dart through a Flutter MethodChannel.
 * The constructor tries to bind one of two service components. The connection callbacks then fill
 * printerBinder and isBound, and those two fields are the plugin's shared state. onMethodCall
 * checks that state before printing. Images are decoded, converted to a 1-bit raster byte stream
 * by bitmapToEscPos and sent by printEscPos through a raw Binder transaction. Raw bytes go
 * straight to printEscPos. dispose unbinds the connection.
 */
package com.bradarel.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Plugin de impresión para terminal Ingenico.
 *
 * Se vincula al servicio de impresión de Ingenico
 * (com.alnolix.apos.services.PrinterService / com.ipp.client.PrinterService).
 * Si no está disponible, falla limpiamente → Dart usa el fallback PDF.
 */
public final class IngenicoPlugin implements MethodChannel.MethodCallHandler {

    /**
     * This is the channel name Dart must use to reach this handler.
     */
    public static final String CHANNEL      = "com.bradarel.pos/printer";
    private static final String TAG         = "IngenicoPlugin";

    // Paquetes posibles para el servicio de impresión Ingenico
    private static final String APOS_PACKAGE   = "com.alnolix.apos.services";
    private static final String APOS_SERVICE   = "com.alnolix.apos.services.PrinterService";
    private static final String APOS_PACKAGE_2 = "";
    private static final String APOS_SERVICE_2 = "com.ipp.client.PrinterService";      // SDK IPP

    /**
     * printerBinder and isBound are written only by the connection callbacks and dispose, and read
     * by onMethodCall. Both must hold before a print is attempted.
     */
    private final Context context;
    private IBinder printerBinder;
    private boolean isBound = false;

    // ── AIDL connection ────────────────────────────────────────────────────────

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerBinder = service;
            isBound = true;
            Log.i(TAG, "Impresora Ingenico conectada: " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            printerBinder = null;
            isBound = false;
            Log.w(TAG, "Impresora Ingenico desconectada");
        }
    };

    /**
     * Binding is asynchronous, so isAvailable reports false until onServiceConnected has run.
     */
    public IngenicoPlugin(Context context) {
        this.context = context;
        bindPrinterService();
    }

    private void bindPrinterService() {
        // Intenta en orden: paquete APOS, luego paquete IPP
        String[][] candidates = {
            {APOS_PACKAGE,   APOS_SERVICE},
            {APOS_PACKAGE_2, APOS_SERVICE_2},
        };

        // Candidates are tried in order, and the first one whose bindService returns true ends the
        // loop. Later candidates are then never tried.
        for (String[] pair : candidates) {
            try {
                Intent intent = new Intent();
                intent.setClassName(pair[0], pair[1]);
                // bindService returns false when no matching service exists. A thrown exception is
                // logged, and the loop moves on to the next candidate.
                boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (bound) {
                    Log.i(TAG, "Vinculando impresora: " + pair[0] + " / " + pair[1]);
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "Impresora " + pair[0] + " no disponible: " + e.getMessage());
            }
        }

        Log.w(TAG, "SDK de impresora Ingenico no encontrado — usando fallback PDF");
    }

    // ── Impresión de un Bitmap ────────────────────────────────────────────────

    /**
     * Convierte un Bitmap a bytes monocromáticos y los envía a la impresora.
     * Ancho máximo: 576px.
     */
    private void printBitmap(Bitmap original, MethodChannel.Result result) {
        // Any exception while converting or sending is reported as PRINT_EXCEPTION, so the Dart
        // call always gets one answer.
        try {
            byte[] escPos = bitmapToEscPos(original);
            printEscPos(escPos, result);
        } catch (Exception e) {
            Log.e(TAG, "printBitmap error", e);
            result.error("PRINT_EXCEPTION", e.getMessage(), null);
        }
    }

    private byte[] bitmapToEscPos(Bitmap original) throws IOException {
        final int PAPER_WIDTH_PX = 576;

        // Escalar si es más ancho que el papel
        Bitmap bmp = original;
        // Only images wider than the paper are scaled, keeping the aspect ratio. For example,
        // 1152x800 gives a ratio of 0.5 and becomes 576x400. Narrower images are never enlarged.
        if (bmp.getWidth() > PAPER_WIDTH_PX) {
            float ratio = (float) PAPER_WIDTH_PX / bmp.getWidth();
            int newH = (int) (bmp.getHeight() * ratio);
            bmp = Bitmap.createScaledBitmap(bmp, PAPER_WIDTH_PX, newH, true);
        }

        int width  = bmp.getWidth();
        int height = bmp.getHeight();
        // Bytes por fila: 8 píxeles por byte
        int widthBytes = (width + 7) / 8;

        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        buf.write(new byte[]{0x1B, 0x40});
        buf.write(new byte[]{0x1D, 0x76, 0x30, 0x00});
        // Width in bytes and height are each written as two bytes, low byte first. For example, a
        // height of 400 is written as 0x90 then 0x01, so values above 65535 would not fit.
        buf.write(new byte[]{(byte) (widthBytes & 0xFF), (byte) ((widthBytes >> 8) & 0xFF)});
        buf.write(new byte[]{(byte) (height & 0xFF), (byte) ((height >> 8) & 0xFF)});

        // Convertir bitmap a monocromático y enviar fila por fila
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < widthBytes; x++) {
                int byteVal = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = x * 8 + bit;
                    if (px < width) {
                        // getPixel returns a packed ARGB int. The shifts take the red, green and
                        // blue channels, and the alpha channel is not read.
                        int pixel = bmp.getPixel(px, y);
                        // Umbral de luminancia
                        int gray = (int)(0.299 * ((pixel >> 16) & 0xFF)
                                       + 0.587 * ((pixel >> 8)  & 0xFF)
                                       + 0.114 * (pixel & 0xFF));
                        // Pixels darker than mid-gray become printed dots. For example, pure red
                        // (255,0,0) gives gray 76 and prints. White gives 255 and stays blank.
                        if (gray < 128) {
                            // The leftmost pixel of each group of 8 goes in the most significant
                            // bit, so bit 0 sets 0x80 and bit 7 sets 0x01.
                            byteVal |= (0x80 >> bit);
                        }
                    }
                }
                // Each row always contributes exactly widthBytes bytes, matching the width
                // declared in the header.
                buf.write(byteVal);
            }
        }

        buf.write(new byte[]{0x0A});
        buf.write(new byte[]{0x1B, 0x64, 0x03});

        return buf.toByteArray();
    }

    /**
     * Envía un byte array ESC/POS crudo a la impresora vía Binder AIDL.
     */
    private void printEscPos(byte[] escPosData, MethodChannel.Result result) {
        try {
            // Copying the field to a local means a disconnect callback during the call cannot swap
            // it mid-transaction. Callers check that it is non-null before calling.
            IBinder binder = printerBinder;
            // AIDL call: IBinder.transact(CODE, data, reply, flags)
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeByteArray(escPosData);

                // Flags 0 makes this a blocking call that returns only after the service has
                // written the reply.
                binder.transact(1, data, reply, 0);

                // The reply's first int is read as a status. 0 maps to success(true), and any
                // other value becomes PRINT_ERROR carrying that code.
                int errorCode = reply.readInt();

                if (errorCode == 0) {
                    result.success(true);
                } else {
                    result.error("PRINT_ERROR", "Error ESC/POS: " + errorCode, null);
                }
            } finally {
                // Both parcels are recycled even when transact or readInt throws. The outer catch
                // then reports the exception.
                data.recycle();
                reply.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, "printEscPos error", e);
            result.error("PRINT_EXCEPTION", e.getMessage(), null);
        }
    }

    // ── MethodChannel handler ─────────────────────────────────────────────────

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "isAvailable":
                // Both flags must hold. isBound alone can be stale after dispose, and the binder
                // alone is set only after connection.
                result.success(isBound && printerBinder != null);
                break;
            case "printBitmap": {
                byte[] bytes = call.argument("bytes");
                if (bytes == null) {
                    result.error("INVALID_ARG", "Faltan bytes de imagen", null);
                    return;
                }
                // The arguments are checked before availability, so a missing-bytes error is
                // reported even when no printer is bound.
                if (!isBound || printerBinder == null) {
                    result.error("UNAVAILABLE", "Impresora Ingenico no disponible", null);
                    return;
                }
                // decodeByteArray returns null for data it cannot decode, which is reported as
                // DECODE_ERROR instead of being printed.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    result.error("DECODE_ERROR", "No se pudo decodificar la imagen", null);
                    return;
                }
                printBitmap(bitmap, result);
                break;
            }
            case "printEscPos": {
                byte[] escPosBytes = call.argument("bytes");
                if (escPosBytes == null) {
                    result.error("INVALID_ARG", "Faltan bytes ESC/POS", null);
                    return;
                }
                if (!isBound || printerBinder == null) {
                    result.error("UNAVAILABLE", "Impresora Ingenico no disponible", null);
                    return;
                }
                printEscPos(escPosBytes, result);
                break;
            }
            case "beep": {
                try {
                    Integer ms = call.argument("duration");
                    // If Dart sends no duration, the tone lasts 100 ms.
                    int duration = ms != null ? ms : 100;
                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
                    // The generator is released on the main thread 50 ms after the tone should
                    // end, so the tone is not cut short. Each beep creates and releases its own
                    // generator.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> releaseGenerator(tg),
                            duration + 50
                    );
                    result.success(true);
                } catch (Exception e) {
                    Log.w(TAG, "beep failed: " + e.getMessage());
                    // A failed beep is reported as success(false), not as a channel error, so Dart
                    // never sees an exception for it.
                    result.success(false);
                }
                break;
            }
            default:
                result.notImplemented();
        }
    }

    public static void releaseGenerator(ToneGenerator tg) {
        tg.release();
    }

    public void dispose() {
        // The binding lasts from bindService until unbindService, whether or not the service is
        // connected now; unbinding a connection that never bound throws and is ignored.
        try { context.unbindService(serviceConnection); } catch (Exception ignored) {}
        // After this, isAvailable and both print methods report the printer as unavailable,
        // whatever printerBinder still holds.
        isBound = false;
    }
}
