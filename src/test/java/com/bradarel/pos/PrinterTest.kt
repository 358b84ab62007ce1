package com.bradarel.pos

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Binder
import android.os.Looper
import android.os.Parcel
import host.DartSide
import host.Devices
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val channel = PrinterPlugin.CHANNEL
    /**
     * Three receipt lines as the Dart side sends them; alignment and bold are optional per line,
     * and the third gives neither, so the assertions expect it left and not bold.
     */
    private val lines = mapOf("lines" to listOf(
        mapOf("text" to "NovaVenta", "align" to "center", "bold" to true),
        mapOf("text" to "Total 12.50", "align" to "right"),
        mapOf("text" to "Gracias")))

    @Test
    fun textPrintsOnTheDx8000() {
        val started = Started("dx8000,h10s")
        assertEquals("success true", started.call(channel, "isAvailable").toString())
        assertEquals("success true", started.call(channel, "printText", lines).toString())
        // The fourth, empty left line after the text is what Dx8000Service records for a feedLine,
        // so a feed follows the three lines.
        assertEquals(listOf("DX8000 center bold: NovaVenta", "DX8000 right: Total 12.50", "DX8000 left: Gracias", "DX8000 left: "),
            started.devices.dx8000.printed)
        // Both printers are registered, yet the H10S records nothing, so the DX8000 takes
        // precedence when both answer.
        assertEquals(listOf<String>(), started.devices.h10s.printed)
    }

    @Test
    fun textPrintsOnTheH10sWhenItAloneIsThere() {
        val started = Started("h10s")
        assertEquals("success true", started.call(channel, "isAvailable").toString())
        assertEquals("success true", started.call(channel, "printText", lines).toString())
        // Unlike the DX8000 run there is no trailing empty line: H10sService strips the newline
        // that ends a text and records nothing on endJob.
        assertEquals(listOf("H10S center bold: NovaVenta", "H10S right: Total 12.50", "H10S left: Gracias"), started.devices.h10s.printed)
    }

    @Test
    fun nothingPrintsWithoutAPrinter() {
        // Only the payment app is registered, so neither printer service can be bound.
        val started = Started("payment")
        assertEquals("success false", started.call(channel, "isAvailable").toString())
        assertEquals("error NOT_AVAILABLE Impresora no disponible", started.call(channel, "printText", lines).toString())
    }

    /** Two 200 x 300 point pages whose left half is black. */
    private fun twoPagePdf(): ByteArray = PDDocument().use { document ->
        repeat(2) {
            // The 200 x 300 page gives the 2:3 ratio that assertPrintedPages expects at any
            // rendering width.
            val page = PDPage(PDRectangle(200f, 300f))
            document.addPage(page)
            // The rectangle spans x 0 to 100 of 200, so a rendered pixel near the left edge is
            // black and one near the right edge is unpainted.
            PDPageContentStream(document, page).use { it.addRect(0f, 0f, 100f, 300f); it.fill() }
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    private fun assertPrintedPages(images: List<Bitmap>, width: Int) {
        // Both pages must come out exactly width wide and 3/2 as tall; with 384 that is 384 x 576,
        // with 576 it is 576 x 864.
        assertEquals(listOf(width to width * 3 / 2, width to width * 3 / 2), images.map { it.width to it.height })
        // Samples only the second page, 5 pixels in from each side on row 5; the unpainted half
        // must read as opaque white, not transparent 0.
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(images[1].getPixel(5, 5), images[1].getPixel(width - 5, 5)))
    }

    @Test
    fun textPrintsOnTheDx8000ThatWasFoundWhenALaterLookupFindsNoPrinter() {
        // A device service that hands out its printer once: any later lookup finds none.
        val dx8000 = host.Dx8000Service()
        var lookups = 0
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // The first transaction goes to Dx8000Service, which answers code 15 with its
                // printer binder.
                if (lookups++ == 0) return dx8000.transact(code, data, reply, flags)
                // Every later transaction is answered as a successful call that returns a null
                // binder, meaning no printer.
                reply!!.writeNoException()
                reply.writeStrongBinder(null)
                return true
            }
        }
        // Registered directly instead of through Devices, so this wrapper is the binder the app
        // gets for the USDK intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.usdk.apiservice").setPackage("com.usdk.apiservice"), ComponentName("com.usdk.apiservice", "usdk"), service)
        assertEquals("success true", Started("").call(channel, "printText", lines).toString())
        // The text reaching dx8000 shows printing used the printer binder from the first
        // transaction, whatever later transactions answered.
        assertEquals("DX8000 center bold: NovaVenta", dx8000.printed.first())
    }

    @Test
    fun pdfPagesPrintAsImagesAtTheDx8000Width() {
        val started = Started("dx8000")
        assertEquals("success true", started.call(channel, "printBitmap", mapOf("bytes" to twoPagePdf())).toString())
        // Dx8000Service answers the width query (code 22) with this value, so the pages must be
        // scaled to the printer's reported width.
        assertPrintedPages(started.devices.dx8000.images, host.Dx8000Service.WIDTH)
    }

    @Test
    fun pdfPagesPrintAsBitmapsOnTheH10s() {
        val started = Started("h10s")
        assertEquals("success true", started.call(channel, "printBitmap", mapOf("bytes" to twoPagePdf())).toString())
        // H10sService reports no width, so the test expects a fixed 576 dots for the H10S.
        assertPrintedPages(started.devices.h10s.images, 576)
    }

    @Test
    fun escPosPrintsItsPrintableTextLeftAligned() {
        val started = Started("dx8000")
        val bytes = "\u001b@\u001ba1\u001bE\u0001NovaVenta\nTotal\u0001 12.50\n".toByteArray()
        assertEquals("success true", started.call(channel, "printEscPos", mapOf("bytes" to bytes)).toString())
        // take(2) ignores whatever the plugin queues after the two text lines.
        assertEquals(listOf("DX8000 left: NovaVenta", "DX8000 left: Total 12.50"), started.devices.dx8000.printed.take(2))
        // With no arguments at all, the missing "bytes" key must give the same NO_DATA error for
        // both methods.
        for (method in listOf("printEscPos", "printBitmap")) {
            assertEquals("error NO_DATA bytes requerido", started.call(channel, method).toString())
        }
    }

    private fun ingenico(devices: String): Pair<Devices, DartExecutor> {
        val installed = Devices(devices)
        val messenger = DartExecutor()
        messenger.setMessageHandler(IngenicoPlugin.CHANNEL, IngenicoPlugin(RuntimeEnvironment.getApplication()))
        shadowOf(Looper.getMainLooper()).idle()
        return installed to messenger
    }

    /**
     * Sends on IngenicoPlugin's channel and returns the reply text, so assertions compare plain
     * strings.
     */
    private fun DartExecutor.call(method: String, args: Any? = null) = DartSide.call(this, IngenicoPlugin.CHANNEL, method, args).toString()

    @Test
    fun ingenicoPrintsImagesAsRasterAndEscPos() {
        val (devices, messenger) = ingenico("ingenico")
        assertEquals("success true", messenger.call("isAvailable"))
        // A 10 x 3 white image with black pixels only at opposite corners, (0,0) and (9,2).
        val image = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.WHITE)
        image.setPixel(0, 0, Color.BLACK)
        image.setPixel(9, 2, Color.BLACK)
        // Sent as PNG bytes, so the plugin must decode the image before rasterizing it.
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertEquals("success true", messenger.call("printBitmap", mapOf("bytes" to png)))
        val raster = devices.ingenico.images.single()
        // GS v 0 packs 8 dots per byte, so a width of 10 rounds up to 2 bytes, which
        // IngenicoPrintService expands to 16 dots; the height stays 3.
        assertEquals(16 to 3, raster.width to raster.height)
        // Lists every black dot row by row; the padding columns 10 to 15 must stay white, and only
        // the two corner dots may be dark.
        val dark = (0 until 3).flatMap { y -> (0 until 16).filter { x -> raster.getPixel(x, y) == Color.BLACK }.map { it to y } }
        assertEquals(listOf(0 to 0, 9 to 2), dark)
        // Unlike the DX8000 ESC/POS test, the Ingenico service interprets ESC a 1 and ESC E 1
        // itself, so a centered bold line is expected.
        assertEquals("success true", messenger.call("printEscPos", mapOf("bytes" to "\u001ba\u0001\u001bE\u0001Hola\n".toByteArray())))
        assertEquals("Ingenico center bold: Hola", devices.ingenico.printed.last())
        assertEquals("success true", messenger.call("beep", mapOf("duration" to 50)))
    }

    @Test
    fun ingenicoErrors() {
        assertEquals("error UNAVAILABLE Impresora Ingenico no disponible", ingenico("").second.call("printEscPos", mapOf("bytes" to byteArrayOf(10))))
        val messenger = ingenico("ingenico").second
        // Robolectric otherwise turns any bytes into a bitmap; with this off, the three junk bytes
        // below fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device
        assertEquals("error INVALID_ARG Faltan bytes de imagen", messenger.call("printBitmap"))
        assertEquals("error DECODE_ERROR No se pudo decodificar la imagen", messenger.call("printBitmap", mapOf("bytes" to byteArrayOf(1, 2, 3))))
    }
}
