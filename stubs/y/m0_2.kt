// Stand-in for the minified AndroidX window-insets library, which no registry serves under these names.
package y

import android.view.Window
import android.view.WindowInsetsController

import h.g_2

/** Controls the system bars of [window] through its insets controller (API 30 and up). */
class m0_2(window: Window, keyboardController: g_2) : k0_2(window, keyboardController) {
    override fun H(light: Boolean) {
        val bit = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        window.insetsController?.setSystemBarsAppearance(if (light) bit else 0, bit)
    }
}
