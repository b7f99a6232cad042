// Stand-in for the error reporter's minified SDK. The reporter is a service that is not here, so
// messages go to the Android log instead.
package io.sentry

import android.util.Log

class i2_2 private constructor() {
    /** Records [message]. */
    fun a(message: String) {
        Log.i("Sentry", message)
    }

    companion object {
        private val instance = i2_2()

        /** The one instance. */
        @JvmStatic
        fun d() = instance
    }
}
