package host;

import android.graphics.Bitmap;
import android.os.Binder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the printer stand-ins (devices that can't be had here): each printed text line goes to
 * standard output with its alignment and bold, and each printed image is saved as a PNG under
 * target/printed/. Both are also kept in {@link #printed} and {@link #images}.
 */
public abstract class PrinterStandIn extends Binder {
    static final String[] ALIGNS = {"left", "center", "right"};
    private static int imageCount;

    public final String name;
    public final List<String> printed = new ArrayList<>();
    public final List<Bitmap> images = new ArrayList<>();

    protected PrinterStandIn(String name) {
        this.name = name;
    }

    protected void printLine(int align, boolean bold, String text) {
        report(name + " " + ALIGNS[align] + (bold ? " bold" : "") + ": " + text);
    }

    protected void printImage(Bitmap bitmap) {
        File file = new File("target/printed", name + "-" + (++imageCount) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        images.add(bitmap);
        report(name + " image " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + file.getPath());
    }

    private void report(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
