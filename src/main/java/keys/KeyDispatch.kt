package keys

import android.app.Activity
import android.view.KeyEvent
import android.view.View

import input.KeyEventSink

/**
 * Dispatches key events for an Activity so that each key passes through the platform once.
 */
object KeyDispatch {
    /**
     * Gives [event] to whatever consumes keys before the view hierarchy under [root] sees them.
     * The platform calls the listeners for unhandled keys itself (API 28 and up), so nothing
     * here takes a key first and the event goes on.
     */
    @JvmStatic
    fun preDispatch(root: View, event: KeyEvent): Boolean = false

    /**
     * Ends [event] in [sink]'s default handling, which offers it to the window's views under
     * [root] and then to [activity]'s own callbacks. Giving it to both here would dispatch it
     * twice.
     */
    @JvmStatic
    fun dispatch(activity: Activity, root: View, sink: KeyEventSink, event: KeyEvent): Boolean =
        sink.dispatchKeyEventDefault(event)
}
