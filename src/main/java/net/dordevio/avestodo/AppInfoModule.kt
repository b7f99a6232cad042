/*
 * Exposes a React Native native module named AppInfo that reports package, device and locale facts
 * to JavaScript, keeps one connection string encrypted in private preferences, and passes a theme
 * flag to a window helper. getConstants and getAppInfo both build their values from readAppInfo,
 * which combines package metadata with MainActivity's demo locale and the emulator check.
 * saveConnection and readConnection share one preferences entry and one Keystore key from
 * connectionKey, so a saved value can be read back only while that key exists. clearConnection
 * removes only the stored text, not the key.
 */
package net.dordevio.avestodo

import appinfo.AppInfo

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import h.g_2

import y.k0_2
import y.l0_2
import y.m0_2

class AppInfoModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Lazy, so the preferences file is opened on first use rather than at construction; the
     * connection methods touch only its "sealed" entry.
     */
    private val vault: SharedPreferences by lazy {
        reactContext.getSharedPreferences("server", Context.MODE_PRIVATE)
    }

    override fun getName(): String = "AppInfo"

    /**
     * versionCode is sent as a Double because bridge maps have no Long type; diagnosticRequested
     * can be true only when storeDemo is also true.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val appInfo = readAppInfo()
        return mutableMapOf(
            "versionName" to appInfo.versionName,
            "versionCode" to appInfo.versionCode.toDouble(),
            "packageName" to appInfo.packageName,
            "isEmulator" to isEmulatorBuild(),
            "locale" to reactContext.resources.configuration.locales[0].toLanguageTag(),
            "isFoldable" to reactContext.packageManager
                .hasSystemFeature("android.hardware.sensor.hinge_angle"),
            "isTablet" to (reactContext.resources.configuration.smallestScreenWidthDp >= 600),
            "storeDemo" to appInfo.storeDemo,
            "diagnosticRequested" to (appInfo.storeDemo && MainActivity.diagnosticRequested),
            "storeDemoLocale" to appInfo.storeDemoLocale
        )
    }

    @ReactMethod
    fun getAppInfo(promise: Promise) {
        try {
            val appInfo = readAppInfo()
            val result = Arguments.createMap().apply {
                putString("versionName", appInfo.versionName)
                putDouble("versionCode", appInfo.versionCode.toDouble())
                putString("packageName", appInfo.packageName)
                putBoolean("isEmulator", isEmulatorBuild())
                putBoolean("storeDemo", appInfo.storeDemo)
                putString("storeDemoLocale", appInfo.storeDemoLocale)
            }
            promise.resolve(result)
        } catch (error: Exception) {
            // Also covers a failure from getPackageInfo, such as the package not being found.
            promise.reject("APP_INFO_UNAVAILABLE", "Unable to read app package information.", error)
        }
    }

    @ReactMethod
    fun saveConnection(value: String, promise: Promise) {
        try {
            // Initialising without parameters lets the cipher pick a fresh IV for each save, which
            // is then read back through cipher.iv.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, connectionKey())
            }
            // Stored as IV followed by the ciphertext
            val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // commit writes synchronously and returns false on failure; check turns that into an
            // exception, so the promise is rejected instead of resolved.
            check(vault.edit().putString("sealed", Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit())
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("vault", "Cannot save connection")
        }
    }

    @ReactMethod
    fun readConnection(promise: Promise) {
        try {
            val encoded = vault.getString("sealed", null)
            // A missing entry resolves to null rather than rejecting, which is also the state
            // after clearConnection.
            if (encoded == null) {
                promise.resolve(null)
                return
            }

            val encrypted = Base64.decode(encoded, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV written by saveConnection, and 128 is the tag length
            // in bits; a 5-byte value is stored as 12 IV + 5 ciphertext + 16 tag = 33 bytes.
            cipher.init(
                Cipher.DECRYPT_MODE,
                connectionKey(),
                GCMParameterSpec(128, encrypted.copyOfRange(0, 12))
            )
            // Decrypts everything after the IV; GCM checks the tag here, so altered data or a
            // different key throws and ends in the rejection.
            val decrypted = cipher.doFinal(
                encrypted,
                12,
                encrypted.size - 12
            ).toString(Charsets.UTF_8)
            promise.resolve(decrypted)
        } catch (error: Exception) {
            promise.reject("vault", "Cannot read connection")
        }
    }

    @ReactMethod
    fun clearConnection(promise: Promise) {
        if (vault.edit().remove("sealed").commit()) promise.resolve(null)
        else promise.reject("vault", "Cannot remove connection")
    }

    @ReactMethod
    fun applySystemTheme(isDark: Boolean) {
        // With no current activity, the call is dropped without any effect.
        val activity = reactContext.currentActivity ?: return
        // Window changes must run on the UI thread, and this method may be called from the bridge
        // thread.
        activity.runOnUiThread {
            val window = activity.window
            val keyboardController = g_2(window.decorView)
            // Chooses one of three classes by SDK level: R and above, O up to but not including R,
            // and anything older.
            val controller = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> m0_2(window, keyboardController)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> l0_2(window, keyboardController)
                else -> k0_2(window, keyboardController)
            }
            // Receives the inverse of isDark, so it is true for a light theme.
            controller.H(!isDark)
        }
    }

    private fun connectionKey(): SecretKey {
        // load(null) initialises the Keystore provider without a file; an existing key under
        // KEY_ALIAS is reused, so only the first call, or one made after the key is gone,
        // generates a new key.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        // Limits the key to GCM with no padding, matching the transformation used by both save and
        // read.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * TIRAMISU added the PackageInfoFlags overload; older versions use the int-flags form.
     */
    private fun getPackageInfo(): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.packageManager.getPackageInfo(
                reactContext.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
        }

    private fun readAppInfo(): AppInfo {
        val packageInfo = getPackageInfo()
        val storeDemoLocale = MainActivity.storeDemoLocale
        // versionName falls back to a fixed string when the package has none; storeDemo is true
        // only on an emulator whose demo locale is exactly "en" or "ru", so a null locale gives
        // false.
        return AppInfo(
            packageInfo.versionName ?: "1.2.0",
            getLongVersionCode(packageInfo),
            reactContext.packageName,
            isEmulatorBuild() && storeDemoLocale in setOf("en", "ru"),
            storeDemoLocale
        )
    }

    /**
     * On P and above, longVersionCode also carries versionCodeMajor in its upper 32 bits.
     */
    private fun getLongVersionCode(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

    /**
     * True if any single check matches; all are prefix or substring tests, so any device whose
     * build strings contain these words also counts.
     */
    private fun isEmulatorBuild(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("sdk_gphone") ||
            Build.MODEL.contains("Emulator") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("goldfish")

    private companion object {
        // Alias under which connectionKey stores and finds the AES key in the Android Keystore.
        private const val KEY_ALIAS = "avestodo.connection"
    }
}
