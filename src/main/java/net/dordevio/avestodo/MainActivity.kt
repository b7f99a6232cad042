/*
 * When the activity is created, it builds one React context and the AppInfo and VoiceNotes modules
 * on it. It then reports every resume, pause and destroy to that context, so the context follows
 * its host's state. The launch extras are first copied into companion fields, so they can be read
 * without a reference to the activity.
 */
package net.dordevio.avestodo

import android.os.Bundle

import app.activity.LifecycleActivity

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The app's launcher. It hosts the native modules as React Native would: one context for them
 * all, the modules kept by the names JavaScript finds them under, and the activity's lifecycle
 * handed to the context. The JavaScript UI is not part of this code, so it has no screen.
 */
class MainActivity : LifecycleActivity() {
    lateinit var reactContext: ReactApplicationContext
        private set

    /** The native modules by [ReactContextBaseJavaModule.getName]. */
    lateinit var modules: Map<String, ReactContextBaseJavaModule>
        private set

    override fun onCreate(state: Bundle?) {
        // Both fields are read on every launch, before super.onCreate. A launch without the extras
        // resets them to null and false instead of keeping the previous launch's values.
        storeDemoLocale = intent.getStringExtra(EXTRA_STORE_DEMO_LOCALE)
        diagnosticRequested = intent.getBooleanExtra(EXTRA_DIAGNOSTIC_REQUESTED, false)
        super.onCreate(state)
        reactContext = ReactApplicationContext(applicationContext)
        // associateBy keys each module by getName(). If two modules shared a name, only the later
        // one would be kept.
        modules = listOf(AppInfoModule(reactContext), VoiceNotesModule(reactContext))
            .associateBy { it.getName() }
    }

    override fun onResume() {
        super.onResume()
        reactContext.onHostResume(this)
    }

    override fun onPause() {
        // The context learns of the pause before the activity's own onPause runs. Afterwards the
        // tests see its state as BEFORE_RESUME.
        reactContext.onHostPause()
        super.onPause()
    }

    override fun onDestroy() {
        reactContext.onHostDestroy()
        // Modules are invalidated only after the context has heard of the destroy, and while the
        // activity still exists.
        modules.values.forEach { it.invalidate() }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_STORE_DEMO_LOCALE = "storeDemoLocale"
        const val EXTRA_DIAGNOSTIC_REQUESTED = "diagnosticRequested"

        /** The store demo's locale from the launch; only "en" and "ru" turn the demo on. */
        @JvmStatic
        var storeDemoLocale: String? = null

        /** Whether the launch asked for diagnostics, which count only in a store demo. */
        @JvmStatic
        var diagnosticRequested = false
    }
}
