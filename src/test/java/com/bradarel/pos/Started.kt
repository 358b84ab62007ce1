package com.bradarel.pos

import host.DartSide
import host.Devices
import org.robolectric.Robolectric

/** The app started as Android starts it, with the named device stand-ins; calls go as Dart's do. */
class Started(devices: String) {
    val devices = Devices(devices)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun call(channel: String, method: String, args: Any? = null) =
        DartSide.call(controller.get().flutterEngine.dartExecutor.binaryMessenger, channel, method, args)
}
