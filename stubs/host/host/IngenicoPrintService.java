package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Host stand-in for the Ingenico terminal's print service
 * (com.alnolix.apos.services / .PrinterService): code 1 takes ESC/POS bytes and prints them
 * (text lines ended by LF, ESC a alignment, ESC E bold, ESC @ reset, ESC d feed, the GS v 0
 * raster as an image), then replies 0.
 */
public final class IngenicoPrintService extends PrinterStandIn {
    public IngenicoPrintService() {
        super("Ingenico");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        print(data.createByteArray());
        reply.writeInt(0);
        return true;
    }

    private void print(byte[] bytes) {
        int align = 0;
        boolean bold = false;
        StringBuilder line = new StringBuilder();
        int i = 0;
        while (i < bytes.length) {
            int b = bytes[i] & 0xFF;
            int next = i + 1 < bytes.length ? bytes[i + 1] : -1;
            if (b == 0x1B && next == '@') {
                // ESC @ resets only alignment and bold here and keeps text already gathered in
                // line; ESC/POS initialization also clears the print buffer.
                align = 0;
                bold = false;
                i += 2;
            } else if (b == 0x1B && (next == 'a' || next == 'E' || next == 'd')) {
                int n = bytes[i + 2] & 0xFF;
                if (next == 'a') {
                    align = n % 48; // n is 0-2 or '0'-'2'
                } else if (next == 'E') {
                    bold = (n & 1) == 1;
                }
                // ESC d n just skips its count, printing and feeding nothing; ESC/POS prints the
                // buffered line and feeds n lines.
                i += 3;
            } else if (b == 0x1D && next == 'v') {
                int widthBytes = (bytes[i + 4] & 0xFF) | (bytes[i + 5] & 0xFF) << 8;
                int height = (bytes[i + 6] & 0xFF) | (bytes[i + 7] & 0xFF) << 8;
                Bitmap image = Bitmap.createBitmap(widthBytes * 8, height, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < widthBytes * 8; x++) {
                        boolean dark = (bytes[i + 8 + y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                        image.setPixel(x, y, dark ? Color.BLACK : Color.WHITE);
                    }
                }
                printImage(image);
                i += 8 + widthBytes * height;
            } else if (b == '\n') {
                printLine(align, bold, line.toString());
                line.setLength(0);
                i++;
            } else {
                if (b >= 0x20) {
                    line.append((char) b);
                }
                i++;
            }
        }
        if (line.length() > 0) {
            printLine(align, bold, line.toString());
        }
    }
}
