/*
 * Tests app start and boot handling. Starting the activity registers both method channels under
 * the launch theme, and destroying it cancels each plugin's coroutine scope. A boot broadcast on
 * SDK 33 starts a foreground service that opens MainActivity. On SDK 35, or for another action,
 * nothing is started.
 */
package com.bradarel.pos

import android.app.Notification
import android.content.Intent
import android.os.Build
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startRegistersBothChannelsWithTheLaunchThemeAndDestroyDisposesThem() {
        // With no devices named, both housekeeping calls answer "success false".
        val started = Started("")
        val activity = started.controller.get()
        assertEquals(ResourceIds.style.LaunchTheme, ReflectionHelpers.callInstanceMethod<Int>(activity, "getThemeResId"))
        assertEquals("success false", started.call(PridaliaPlugin.CHANNEL, "bringToFront").toString())
        assertEquals("success false", started.call(PrinterPlugin.CHANNEL, "isAvailable").toString())
        started.controller.destroy()
        for (plugin in listOf("pridaliaPlugin", "printerPlugin")) {
            // The plugins are read by field name, and each one's scope must be inactive after
            // destroy.
            assertFalse(ReflectionHelpers.getField<CoroutineScope>(ReflectionHelpers.getField(activity, plugin), "scope").isActive)
        }
    }

    /**
     * SDK_INT is set before sending so the receiver sees that version. Idling the main looper
     * delivers the broadcast, and the result is the service it started, or null.
     */
    private fun boot(action: String, sdkInt: Int): Intent? {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootBelowAndroid14StartsTheServiceThatLaunchesTheApp() {
        // Both the standard boot action and the quick-boot action must lead to the same service.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            val intent = boot(action, 33)!!
            // startCommand(0, 1) passes flags 0 and start id 1. The service must post a titled
            // foreground notification and start MainActivity.
            val service = Robolectric.buildService(BootStarterService::class.java, intent).create().startCommand(0, 1).get()
            val notification = shadowOf(service).lastForegroundNotification
            assertEquals("NovaVenta", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun bootOnAndroid14OrAnotherActionStartsNothing() {
        // SDK 35 blocks even the boot action, and an unknown action on SDK 33 starts nothing
        // either.
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED, 35))
        assertNull(boot("com.bradarel.pos.OTHER", 33))
    }
}
