// Stand-in for the minified AndroidX window-insets library, which no registry serves under these names.
package y

import android.view.View
import android.view.Window

import h.g_2

/** Controls the system bars of [window] through the decor view's flags (below API 26). */
open class k0_2(protected val window: Window, protected val keyboardController: g_2) {
    /** Gives the status bar the dark icons of a light theme when [light] is true, clears them otherwise. */
    @Suppress("DEPRECATION")
    open fun H(light: Boolean) {
        val decorView = window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility =
            if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
