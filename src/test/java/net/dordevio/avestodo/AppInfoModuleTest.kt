/*
 * Launches MainActivity under Robolectric and drives its AppInfo module through each test. The
 * tests cover the reported constants and app info, when the store demo and diagnostics are
 * reported, and a connection value kept sealed in the server shared preferences, including how a
 * tampered one is rejected. The last test checks that the status bar follows the system theme only
 * while the activity is alive. A device keystore is installed before each test.
 */
package net.dordevio.avestodo

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

import device.AndroidKeyStoreStandIn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppInfoModuleTest {
    @Before
    fun installDeviceKeystore() = AndroidKeyStoreStandIn.install()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun appInfo(activity: MainActivity) = activity.modules.getValue("AppInfo") as AppInfoModule

    /**
     * Runs one module call with a fresh TestPromise and returns that promise, so its value, map or
     * rejection can be read afterwards.
     */
    private fun call(action: (TestPromise) -> Unit) = TestPromise().also(action)

    @Test
    fun constantsAndAppInfoGiveTheManifestPackageAndVersion() {
        val module = appInfo(launch().get())
        val constants = module.getConstants()
        assertEquals("net.dordevio.avestodo", constants["packageName"])
        assertEquals("1.2.0", constants["versionName"])
        // The version code is reported as a double, 12.0, not as a long.
        assertEquals(12.0, constants["versionCode"])
        assertEquals(false, constants["storeDemo"])

        val info = call(module::getAppInfo).map()
        assertEquals("net.dordevio.avestodo", info["packageName"])
        assertEquals("1.2.0", info["versionName"])
        assertEquals(12.0, info["versionCode"])
    }

    @Test
    fun storeDemoHoldsOnlyOnAnEmulatorInEnOrRu() {
        // Each launch sets the build fingerprint and the two extras, then reads the constants from
        // that launch's new module.
        fun constants(fingerprint: String, locale: String?, diagnostic: Boolean): Map<String, Any?> {
            ShadowBuild.setFingerprint(fingerprint)
            val intent = Intent(Intent.ACTION_MAIN)
                .putExtra(MainActivity.EXTRA_STORE_DEMO_LOCALE, locale)
                .putExtra(MainActivity.EXTRA_DIAGNOSTIC_REQUESTED, diagnostic)
            return appInfo(launch(intent).get()).getConstants()
        }
        // One fingerprint is emulator-like and the other device-like. Only the emulator one lets
        // the demo turn on.
        val emulator = "generic/sdk_gphone64/emu64:15/AP3A/1:userdebug/dev-keys"
        val device = "google/husky/husky:15/AP3A/1:user/release-keys"

        for (locale in listOf("en", "ru")) {
            val demo = constants(emulator, locale, diagnostic = true)
            assertEquals(true, demo["storeDemo"])
            assertEquals(true, demo["diagnosticRequested"])
            assertEquals(locale, demo["storeDemoLocale"])
        }
        // Diagnostics are reported only when the launch asked for them, even in a demo.
        assertEquals(false, constants(emulator, "en", diagnostic = false)["diagnosticRequested"])
        // Another locale, no locale, or the device fingerprint each turn off both the demo and
        // diagnostics.
        for (notDemo in listOf(constants(emulator, "de", true), constants(emulator, null, true), constants(device, "en", true))) {
            assertEquals(false, notDemo["storeDemo"])
            assertEquals(false, notDemo["diagnosticRequested"])
        }
    }

    @Test
    fun savedConnectionIsSealedAndReadBack() {
        val activity = launch().get()
        val module = appInfo(activity)
        val vault = activity.getSharedPreferences("server", Context.MODE_PRIVATE)
        // When nothing has been saved yet, reading gives null.
        assertNull(call(module::readConnection).value)

        val value = "wss://relay.example:8443"
        // Saving stores one Base64 string under the sealed key, and the plain value must not
        // appear in it.
        call { module.saveConnection(value, it) }
        val sealed = vault.getString("sealed", null)!!
        assertFalse(sealed.contains(value))
        assertEquals(value, call(module::readConnection).value)
        // Saving the same value again produces a different sealed string, yet it still reads back
        // as the same value.
        call { module.saveConnection(value, it) }
        assertNotEquals(sealed, vault.getString("sealed", null))
        assertEquals(value, call(module::readConnection).value)

        // After clearing, reading gives null with no rejection, the same as before anything was
        // saved.
        call(module::clearConnection)
        val read = call(module::readConnection)
        assertNull(read.value)
        assertNull(read.rejectedWith)
    }

    @Test
    fun tamperedConnectionRejects() {
        val activity = launch().get()
        val module = appInfo(activity)
        val vault = activity.getSharedPreferences("server", Context.MODE_PRIVATE)
        call { module.saveConnection("secret", it) }
        // Changing only the last byte of the sealed data makes reading reject with the code
        // "vault".
        val bytes = Base64.decode(vault.getString("sealed", null), Base64.NO_WRAP)
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        // commit writes synchronously, so the next read sees the altered string.
        vault.edit().putString("sealed", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()

        assertEquals("vault", call(module::readConnection).rejectedWith)
    }

    @Test
    fun systemThemeSetsTheStatusBarOfTheResumedActivityOnly() {
        val controller = launch()
        val activity = controller.get()
        val module = appInfo(activity)
        // Reads only the light-status-bar bit of the window's appearance.
        val lightStatusBar = {
            activity.window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS
        }

        // false sets the light status bar bit, and true clears it.
        module.applySystemTheme(false)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, lightStatusBar())
        module.applySystemTheme(true)
        assertEquals(0, lightStatusBar())

        // Once the activity has been destroyed, the call changes nothing and the bit stays 0.
        controller.pause().stop().destroy()
        module.applySystemTheme(false)
        assertEquals(0, lightStatusBar())
    }
}
