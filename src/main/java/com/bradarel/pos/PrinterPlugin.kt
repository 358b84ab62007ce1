/*
 * Takes Flutter method-channel calls and prints them on one of two bound Android printer services:
 * the USDK device service and the receipt service. The constructor binds both. The connection
 * callbacks store the binder wrappers and set volatile flags, which the getters check before
 * returning a printer. Each print request runs in the IO coroutine scope. It prefers the USDK
 * printer and falls back to the receipt-service printer, using proxy methods and raw Binder
 * transactions, and answers the Flutter Result on the main thread. dispose unbinds both services
 * and cancels the scope, so work launched afterwards never runs.
 */
package com.bradarel.pos

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.util.Log
import com.usdk.apiservice.aidl.UDeviceService
import com.usdk.apiservice.aidl.UDeviceServiceProxy
import com.usdk.apiservice.aidl.printer.OnPrintListener
import com.usdk.apiservice.aidl.printer.UPrinter
import com.usdk.apiservice.aidl.printer.UPrinterProxy
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import recieptservice.com.recieptservice.PrinterInterface
import recieptservice.com.recieptservice.PrinterInterfaceProxy

/**
 * The context is used to bind and unbind both services and to reach cacheDir for temporary PDF and
 * PNG files.
 */
class PrinterPlugin(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.bradarel.pos/printer"
        private const val TAG = "PrinterPlugin"

        // USDK (DX8000)
        private const val USDK_PACKAGE = "com.usdk.apiservice"
        /**
         * Used as the intent action while USDK_PACKAGE pins the package, so the implicit intent
         * resolves only inside that package.
         */
        private const val USDK_ACTION  = "com.usdk.apiservice"

        // Senraise / ReceiptService (H10S)
        private const val SR_PACKAGE   = "recieptservice.com.recieptservice"
        /**
         * The full class name of the service, combined with SR_PACKAGE into an explicit component
         * in bindSenraiseService.
         */
        private const val SR_SERVICE   = "recieptservice.com.recieptservice.service.PrinterService"

        // Alineación senraise
        private const val SR_ALIGN_LEFT   = 0
        /**
         * These are written as the integer argument of transaction 7 in printTextLinesSenraise;
         * the USDK path uses the same literal values 0, 1 and 2 inline.
         */
        private const val SR_ALIGN_CENTER = 1
        private const val SR_ALIGN_RIGHT  = 2
    }

    /**
     * IO suits the blocking binder calls and file work. SupervisorJob keeps one failed print
     * coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // DX8000 — impresión vía UDeviceService
    private var deviceService: UDeviceService? = null
    /**
     * Written in the connection callbacks and read from IO coroutines; volatile makes the new
     * value visible across those threads.
     */
    @Volatile private var usdkBound = false
    private val usdkConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // queryLocalInterface returns a local object only when the service runs in this
            // process. Otherwise the raw binder is wrapped in a proxy, and later transact calls go
            // through its field mRemote. A null binder leaves deviceService null.
            deviceService = binder?.let {
                (it.queryLocalInterface("com.usdk.apiservice.aidl.UDeviceService") as? UDeviceService)
                    ?: UDeviceServiceProxy().also { proxy -> proxy.mRemote = it }
            }
            // Set even when the binder was null; getUsdkPrinter still returns null then, because
            // deviceService stays null.
            usdkBound = true
            Log.i(TAG, "USDK (DX8000) connected ✓")
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Both are cleared together, so getUsdkPrinter reports no printer until
            // onServiceConnected runs again for the still-registered binding.
            deviceService = null; usdkBound = false
            Log.w(TAG, "USDK disconnected")
        }
    }

    // H10S — ReceiptService (PrinterInterface)
    private var srPrinter: PrinterInterface? = null
    @Volatile private var srBound = false
    private val srConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            srPrinter = binder?.let {
                (it.queryLocalInterface("recieptservice.com.recieptservice.PrinterInterface") as? PrinterInterface)
                    ?: PrinterInterfaceProxy().also { proxy -> proxy.mRemote = it }
            }
            // As with USDK, the flag turns true even for a null binder, and getSenraise then
            // returns null through srPrinter.
            srBound = true
            Log.i(TAG, "Senraise (H10S) connected ✓")
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            srPrinter = null; srBound = false
            Log.w(TAG, "Senraise disconnected")
        }
    }

    /**
     * Binding is asynchronous: callbacks arrive later, so a call made right after construction can
     * find neither printer and get NOT_AVAILABLE.
     */
    init {
        bindUsdkService()
        bindSenraiseService()
    }

    private fun bindSenraiseService() {
        try {
            val intent = Intent().apply {
                component = ComponentName(SR_PACKAGE, SR_SERVICE)
            }
            // Starting the service first keeps it alive apart from the binding. An exception here,
            // such as a background-start restriction, does not stop the bind attempt.
            try { context.startService(intent) } catch (e: Exception) {
                // Ignorado; se intenta igual el bindService
            }
            // A false result means no matching service was found; it is only logged, and srConn is
            // never called in that case.
            val ok = context.bindService(intent, srConn, Context.BIND_AUTO_CREATE)
            Log.i(TAG, "bindService Senraise → $ok")
        } catch (e: Exception) {
            Log.w(TAG, "bindService Senraise failed: ${e.message}")
        }
    }

    private fun bindUsdkService() {
        try {
            val intent = Intent(USDK_ACTION).apply { setPackage(USDK_PACKAGE) }
            val ok = context.bindService(intent, usdkConn, Context.BIND_AUTO_CREATE)
            Log.i(TAG, "bindService USDK → $ok")
        } catch (e: Exception) {
            Log.w(TAG, "bindService USDK failed: ${e.message}")
        }
    }

    /**
     * No transaction is made here, unlike getUsdkPrinter; the stored proxy is returned as long as
     * the bound flag holds.
     */
    private fun getSenraise(): PrinterInterface? = if (srBound) srPrinter else null

    /**
     * Asks the device service for the printer binder on every call, so each print job gets a fresh
     * UPrinter wrapper. Any exception gives null, including a failed cast of deviceService to
     * UDeviceServiceProxy.
     */
    private fun getUsdkPrinter(): UPrinter? {
        if (!usdkBound) return null
        val svc = deviceService ?: return null
        return try {
            // Pide el binder de la impresora (transacción 15) y lo envuelve en un proxy UPrinter
            val inner = svc as UDeviceServiceProxy
            val data = Parcel.obtain(); val reply = Parcel.obtain()
            val binder: IBinder?
            try {
                // The token must match the descriptor the remote stub checks before it runs the
                // transaction.
                data.writeInterfaceToken("com.usdk.apiservice.aidl.UDeviceService")
                inner.mRemote.transact(15, data, reply, 0)
                // Rethrows an exception written by the remote side as a local one, which the outer
                // catch turns into a null printer.
                reply.readException()
                binder = reply.readStrongBinder()
            } finally { reply.recycle(); data.recycle() }
            // A null binder in the reply means no printer is returned.
            binder?.let {
                (it.queryLocalInterface("com.usdk.apiservice.aidl.printer.UPrinter") as? UPrinter)
                    ?: UPrinterProxy().also { p -> p.mRemote = it }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getUsdkPrinter error: ${e.message}")
            null
        }
    }

    // ─── Generic PDF print (DX8000: PNG per page | H10S: bitmap via transact) ──

    private fun printPdfBytes(bytes: ByteArray, result: MethodChannel.Result) {
        // Result is answered later from inside the coroutine, always switching to Main, because
        // Flutter expects replies on the platform thread.
        scope.launch {
            val usdkPrinter = getUsdkPrinter()
            val srPrinter   = getSenraise()
            // Checked before any file is written, so an unavailable printer leaves the cache
            // untouched.
            if (usdkPrinter == null && srPrinter == null) {
                withContext(Dispatchers.Main) {
                    result.error("NOT_AVAILABLE", "Impresora no disponible", null)
                }
                return@launch
            }
            try {
                // Write PDF bytes to a temporary file for PdfRenderer
                val pdfFile = File(context.cacheDir, "factura_temp.pdf")
                pdfFile.outputStream().use { it.write(bytes) }

                val fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = PdfRenderer(fd)

                // Default width 576px; USDK reports its own width (transaction 22, min 384).
                // If that query fails, the default is kept.
                val targetWidth = if (usdkPrinter != null) {
                    try {
                        val proxy = usdkPrinter as UPrinterProxy
                        val d = Parcel.obtain(); val r = Parcel.obtain()
                        val w = try {
                            d.writeInterfaceToken("com.usdk.apiservice.aidl.printer.UPrinter")
                            proxy.mRemote.transact(22, d, r, 0)
                            r.readException()
                            r.readInt()
                        } finally { r.recycle(); d.recycle() }
                        if (w < 384) 384 else w
                    } catch (e: Exception) {
                        576
                    }
                } else {
                    576
                }

                for (i in 0 until renderer.pageCount) {
                    val page = renderer.openPage(i)
                    // Every page is scaled to the full target width while its aspect ratio is
                    // kept. Example: a 612×792 page at width 576 gives scale ≈ 0.941 and a height
                    // of 745 after truncation.
                    val scale = targetWidth.toFloat() / page.width.toFloat()
                    val outWidth  = targetWidth
                    val outHeight = (page.height * scale).toInt()

                    val bmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
                    // render draws only the page content, so the white fill gives the bitmap an
                    // opaque white background instead of transparent pixels.
                    bmp.eraseColor(android.graphics.Color.WHITE)

                    // With a null clip and a null transform, the page is scaled to fill the whole
                    // bitmap.
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    page.close()

                    // Only one printer receives the pages; when both services are bound, USDK wins
                    // and the receipt service is not used.
                    if (usdkPrinter == null) {
                        // Senraise: send the bitmap via transact(4)
                        val proxy = srPrinter!! as PrinterInterfaceProxy
                        val d = Parcel.obtain(); val r = Parcel.obtain()
                        try {
                            d.writeInterfaceToken("recieptservice.com.recieptservice.PrinterInterface")
                            // The 1 written before the bitmap follows the AIDL convention for a
                            // non-null Parcelable argument.
                            d.writeInt(1)
                            bmp.writeToParcel(d, 0)
                            proxy.mRemote.transact(4, d, r, 0)
                            r.readException()
                        } finally { r.recycle(); d.recycle() }
                        // Recycling each page's bitmap right after use limits memory to about one
                        // page at a time.
                        bmp.recycle()
                    } else {
                        // USDK: save PNG and queue it by path
                        val pngFile = File(context.cacheDir, "factura_page_$i.png")
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        FileOutputStream(pngFile).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
                        (usdkPrinter as UPrinterProxy).addImage(pngFile.absolutePath)
                        bmp.recycle()
                    }
                }

                // The renderer is closed before its file descriptor, which it still uses until
                // then.
                renderer.close()
                fd.close()

                if (usdkPrinter != null) {
                    val printer = usdkPrinter as UPrinterProxy
                    printer.feedLine()
                    // Bridges the listener callback to the coroutine; only the first complete call
                    // takes effect, so a later error or finish is ignored.
                    val finish = CompletableDeferred<Boolean>()
                    printer.startPrint(object : OnPrintListener() {
                        override fun onError(error: Int) {
                            Log.e(TAG, "USDK PDF print error: $error")
                            finish.complete(false)
                        }
                        override fun onFinish() {
                            Log.i(TAG, "USDK PDF printed ✓")
                            finish.complete(true)
                        }
                    })
                    // If neither callback arrives within 30 seconds, the timeout yields null,
                    // which becomes false and then PRINT_ERROR.
                    val ok = withTimeoutOrNull(30000L) { finish.await() } ?: false
                    withContext(Dispatchers.Main) {
                        if (ok) result.success(true) else result.error("PRINT_ERROR", "Error al imprimir PDF", null)
                    }
                } else {
                    // Senraise: no completion callback is awaited
                    (srPrinter!! as PrinterInterfaceProxy).endJob()
                    // Success here means the transactions were accepted; the receipt service gives
                    // no completion signal.
                    withContext(Dispatchers.Main) {
                        result.success(true)
                    }
                }

                // Clean up temporary files
                context.cacheDir.listFiles()?.forEach { file ->
                    if (file.name.startsWith("factura_")) file.delete()
                }

            } catch (e: Exception) {
                // Any failure in rendering, transactions or PNG writing ends here. The cache
                // cleanup above is skipped then, so the files stay until a later successful job
                // deletes them.
                Log.e(TAG, "printPdfBytes error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    result.error("PRINT_ERROR", e.message, null)
                }
            }
        }
    }

    // ─── ESC/POS → extrae texto plano y manda como printText ─────────────────

    private fun printRawText(text: String, result: MethodChannel.Result) {
        // ESC @ takes no parameter; the other ESC and GS commands of a receipt (alignment, bold,
        // size, cut) take one byte, which is dropped with its command.
        val lines = text.replace(Regex("\u001B@|[\u001B\u001D][\\s\\S]{2}"), "").split('\n').map { line ->
            // Elimina caracteres de control y no-ASCII
            line.trim().filter { it.code in 0x20..0x7E }
        }
        val lineMaps = lines.map { mapOf("text" to it, "align" to "left") }
        printTextLines(lineMaps, result)
    }

    // ─── Texto por líneas (USDK o Senraise) ──────────────────────────────────

    private fun printTextLines(lines: List<Map<String, Any>>, result: MethodChannel.Result) {
        // Dispatch order matches printPdfBytes: USDK first, the receipt service second, otherwise
        // NOT_AVAILABLE.
        scope.launch {
            val usdkPrinter = getUsdkPrinter()
            val srPrinter   = getSenraise()
            when {
                usdkPrinter != null -> printTextLinesUsdk(usdkPrinter, lines, result)
                srPrinter   != null -> printTextLinesSenraise(srPrinter, lines, result)
                else -> withContext(Dispatchers.Main) {
                    result.error("NOT_AVAILABLE", "Impresora no disponible", null)
                }
            }
        }
    }

    // ─── H10S (Senraise) — PrinterInterface vía transact ─────────────────────

    private suspend fun printTextLinesSenraise(s: PrinterInterface, lines: List<Map<String, Any>>, result: MethodChannel.Result) {
        // s is the Senraise printer that printTextLines found.
        try {
            // A local PrinterInterface that is not the proxy fails this cast and is reported as
            // PRINT_ERROR.
            val proxy = s as PrinterInterfaceProxy
            for (lineMap in lines) {
                val text  = lineMap["text"]?.toString() ?: ""
                val align = lineMap["align"]?.toString()
                val alignInt = when (align) {
                    "center" -> SR_ALIGN_CENTER
                    "right"  -> SR_ALIGN_RIGHT
                    else     -> SR_ALIGN_LEFT
                }
                // Only a real Boolean true selects bold; a string "true" or any other value gives
                // 0.
                val boldInt = if (lineMap["bold"] == true) 1 else 0

                // Alignment and bold are sent before each line's text, so every line sets its own
                // state and none carries over from the previous line.
                run { val d = Parcel.obtain(); val r = Parcel.obtain()
                    try {
                        d.writeInterfaceToken("recieptservice.com.recieptservice.PrinterInterface")
                        d.writeInt(alignInt)
                        proxy.mRemote.transact(7, d, r, 0) // alineación
                        r.readException()
                    } finally { r.recycle(); d.recycle() }
                }
                run { val d = Parcel.obtain(); val r = Parcel.obtain()
                    try {
                        d.writeInterfaceToken("recieptservice.com.recieptservice.PrinterInterface")
                        d.writeInt(boldInt)
                        proxy.mRemote.transact(11, d, r, 0) // negrita
                        r.readException()
                    } finally { r.recycle(); d.recycle() }
                }
                // The newline appended here makes each map one printed line, even when the text is
                // empty.
                val textLine = text + "\n"
                run { val d = Parcel.obtain(); val r = Parcel.obtain()
                    try {
                        d.writeInterfaceToken("recieptservice.com.recieptservice.PrinterInterface")
                        d.writeString(textLine)
                        proxy.mRemote.transact(3, d, r, 0) // texto
                        r.readException()
                    } finally { r.recycle(); d.recycle() }
                }
            }
            // endJob is called once, after all lines have been sent.
            proxy.endJob()
            withContext(Dispatchers.Main) {
                result.success(true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "printTextLinesSenraise error: ${e.message}", e)
            withContext(Dispatchers.Main) {
                result.error("PRINT_ERROR", e.message, null)
            }
        }
    }

    // ─── DX8000 (USDK) — UPrinter vía transact ────────────────────────────────

    private suspend fun printTextLinesUsdk(usdkPrinter: UPrinter, lines: List<Map<String, Any>>, result: MethodChannel.Result) {
        try {
            val printer = usdkPrinter as UPrinterProxy

            // Estado de la impresora = transacción 1
            val statusParcel = Parcel.obtain(); val statusReply = Parcel.obtain()
            val status: Int
            try {
                statusParcel.writeInterfaceToken("com.usdk.apiservice.aidl.printer.UPrinter")
                // Any nonzero status is only logged; the lines are still queued and printed.
                printer.mRemote.transact(1, statusParcel, statusReply, 0)
                statusReply.readException()
                status = statusReply.readInt()
            } finally { statusReply.recycle(); statusParcel.recycle() }

            if (status != 0) {
                Log.w(TAG, "USDK printer status: $status")
            }

            for (lineMap in lines) {
                val text  = lineMap["text"]?.toString() ?: ""
                val align = lineMap["align"]?.toString()
                val alignInt = when (align) {
                    "center" -> 1
                    "right"  -> 2
                    else     -> 0
                }
                // The style is set before every line, so a non-bold line resets a bold one before
                // it.
                val bold = lineMap["bold"] as? Boolean
                if (bold == true) printer.setStyle(2) else printer.setStyle(1)
                printer.addText(alignInt, text)
            }

            // A line feed is added after the text and before startPrint, as in the PDF path.
            printer.feedLine()

            val finish = CompletableDeferred<Boolean>()
            printer.startPrint(object : OnPrintListener() {
                override fun onError(error: Int) {
                    Log.e(TAG, "USDK print error: $error")
                    finish.complete(false)
                }
                override fun onFinish() {
                    Log.i(TAG, "USDK print finished ✓")
                    finish.complete(true)
                }
            })
            // Text jobs wait 15 seconds, half the PDF timeout; a timeout reports PRINT_ERROR.
            val ok = withTimeoutOrNull(15000L) { finish.await() } ?: false
            withContext(Dispatchers.Main) {
                if (ok) result.success(true) else result.error("PRINT_ERROR", "Error al imprimir", null)
            }

        } catch (e: Exception) {
            Log.e(TAG, "printTextLinesUsdk error: ${e.message}", e)
            withContext(Dispatchers.Main) {
                result.error("PRINT_ERROR", e.message, null)
            }
        }
    }

    // ─── Cleanup ─────────────────────────────────────────────────────────────

    fun dispose() {
        // unbindService throws when the connection was never registered; those exceptions are
        // ignored so the second unbind and the cancel still run.
        try { context.unbindService(usdkConn) } catch (_: Exception) {}
        try { context.unbindService(srConn) } catch (_: Exception) {}
        // Running print coroutines are cancelled at their next suspension point, and new launches
        // on this scope never start.
        scope.cancel()
    }

    /**
     * Handles four method names; any other name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "printText" -> {
                @Suppress("UNCHECKED_CAST")
                val lines = call.argument<List<Map<String, Any>>>("lines") ?: listOf()
                printTextLines(lines, result)
            }
            "printBitmap" -> {
                val bytes = call.argument<ByteArray>("bytes")
                // The bytes are read as a PDF document and rendered page by page in printPdfBytes.
                if (bytes != null) printPdfBytes(bytes, result)
                else result.error("NO_DATA", "bytes requerido", null)
            }
            "printEscPos" -> {
                val bytes = call.argument<ByteArray>("bytes")
                if (bytes != null) {
                    // Decoding as UTF-8 turns invalid byte sequences into replacement characters,
                    // which the ASCII filter in printRawText then removes.
                    val text = String(bytes, Charsets.UTF_8)
                    printRawText(text, result)
                } else {
                    result.error("NO_DATA", "bytes requerido", null)
                }
            }
            "isAvailable" -> {
                // getUsdkPrinter makes a synchronous binder transaction on the calling thread each
                // time it runs, including the two extra calls in the log line below.
                val available = getUsdkPrinter() != null || getSenraise() != null
                Log.i(TAG, "isAvailable → $available (usdk=${getUsdkPrinter() != null} senraise=${getSenraise() != null})")
                result.success(available)
            }
            else -> result.notImplemented()
        }
    }
}
