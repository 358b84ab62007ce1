package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Host stand-in for a page of Android's PDF renderer (see {@link ShadowPdfRenderer}): its size in
 * points and its pixels come from Apache PDFBox, scaled to the bitmap's width.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
        this.index = index;
    }

    @Implementation
    protected int getWidth() {
        return (int) mediaBox().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) mediaBox().getHeight();
    }

    /**
     * Unlike Android, which applies destClip and transform and rejects unknown render modes, this
     * stub ignores all three, scaling the page to the bitmap's width and cropping any overflow.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        float scale = destination.getWidth() / mediaBox().getWidth();
        BufferedImage image = new PDFRenderer(document).renderImage(index, scale);
        int width = Math.min(image.getWidth(), destination.getWidth());
        int height = Math.min(image.getHeight(), destination.getHeight());
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
    }

    private PDRectangle mediaBox() {
        return document.getPage(index).getMediaBox();
    }
}
