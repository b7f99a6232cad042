// Stand-in for the minified AndroidX window-insets library, which no registry serves under these names.
package y

import android.view.Window

import h.g_2

/** Controls the system bars of [window] on API 26 to 29, through the same decor view flags as [k0_2]. */
class l0_2(window: Window, keyboardController: g_2) : k0_2(window, keyboardController)
