package com.bradarel.pos

import android.content.Intent
import android.os.Build
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberStrategy
import host.Devices
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start: Robolectric starts the app as Android would, with the device stand-ins
 * named by -Ddevices (all by default), and this plays the Dart side: it sends -Dmethod with the
 * JSON -Dargs (and a file's bytes under "bytes" with -Dbytes=FILE) on -Dchannel and prints the
 * reply. -Dboot=ACTION sends that broadcast instead; -DsdkInt=N sets the device's Android version.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        System.getProperty("sdkInt")?.let { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", it.toInt()) }
        val app = RuntimeEnvironment.getApplication()
        val boot = System.getProperty("boot")
        if (boot != null) {
            app.sendBroadcast(Intent(boot))
            shadowOf(Looper.getMainLooper()).idle()
            // Android's part: run the service that the receiver started.
            val service = shadowOf(app).nextStartedService ?: return println("no service started")
            Robolectric.buildService(BootStarterService::class.java, service).create().startCommand(0, 1)
            println("service ${service.component?.className} started activity ${shadowOf(app).nextStartedActivity?.component?.className}")
            return
        }
        val started = Started(System.getProperty("devices", Devices.ALL))
        // Dart's numbers: an integer literal arrives as Int, any other as Double.
        val numbers = ToNumberStrategy { val text = it.nextString(); text.toIntOrNull() ?: text.toDouble() }
        val args = GsonBuilder().setObjectToNumberStrategy(numbers).create()
            .fromJson(System.getProperty("args", "{}"), MutableMap::class.java) as MutableMap<String, Any?>
        System.getProperty("bytes")?.let { args["bytes"] = File(it).readBytes() }
        println(started.call(System.getProperty("channel", PrinterPlugin.CHANNEL), System.getProperty("method", "isAvailable"), args))
        started.controller.destroy()
    }
}
