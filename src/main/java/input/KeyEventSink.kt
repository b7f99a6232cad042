/*
 * KeyDispatch.dispatch hands each event here as its final step.
 */
package input

import android.view.KeyEvent

/**
 * Takes a key event that nothing before it consumed and gives it the default handling.
 */
interface KeyEventSink {
    fun dispatchKeyEventDefault(event: KeyEvent): Boolean
}
