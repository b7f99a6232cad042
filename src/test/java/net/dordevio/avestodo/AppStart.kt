/*
 * Runs MainActivity from create through resume and back to destroy. Along the way it prints the
 * module names and the AppInfo constants, so a launch can be inspected from the console.
 */
package net.dordevio.avestodo

import android.content.Intent

import device.AndroidKeyStoreStandIn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: MainActivity under Robolectric, the Android host here, with the device's
 * keystore stand-in in place. The launch extras come from the system properties of the same
 * names. It is run by name (see the README), not with the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val intent = Intent(Intent.ACTION_MAIN)
        // An unset property leaves its extra out, so the activity reads null or false. The
        // diagnostic value goes through toBoolean, so only "true", in any case, counts.
        System.getProperty(MainActivity.EXTRA_STORE_DEMO_LOCALE)
            ?.let { intent.putExtra(MainActivity.EXTRA_STORE_DEMO_LOCALE, it) }
        System.getProperty(MainActivity.EXTRA_DIAGNOSTIC_REQUESTED)
            ?.let { intent.putExtra(MainActivity.EXTRA_DIAGNOSTIC_REQUESTED, it.toBoolean()) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        println("MainActivity resumed with modules ${activity.modules.keys}")
        println("AppInfo constants: ${activity.modules.getValue("AppInfo").getConstants()}")
        controller.pause().stop().destroy()
    }
}
