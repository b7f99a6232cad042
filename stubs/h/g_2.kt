// Stand-in for the minified AndroidX window-insets library, which no registry serves under these names.
package h

import android.view.View

/** The soft keyboard controller of [view]; the insets controllers only hand it on. */
class g_2(val view: View)
