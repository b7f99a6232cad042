// Stand-in for the minified AndroidX lifecycle library, which no registry serves under these names.
package androidx.lifecycle

import android.app.Activity

/** Hooks an activity's lifecycle into the library's reporting. */
object A_2 {
    /** Nothing observes the reports here, so there is nothing to hook. */
    @JvmStatic
    fun b(activity: Activity) {
    }
}
