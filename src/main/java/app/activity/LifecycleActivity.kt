/*
 * Routes key events through KeyDispatch before the framework's own handling. A true result from
 * preDispatch ends dispatch. Otherwise, plain key events go to KeyDispatch.dispatch with this
 * activity as the sink, and shortcut events fall back to the superclass.
 */
package app.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent

import androidx.lifecycle.A_2
import androidx.lifecycle.C_2
import androidx.lifecycle.q_2
import androidx.lifecycle.s_2

import input.KeyEventSink
import keys.KeyDispatch

abstract class LifecycleActivity : Activity(), q_2 , KeyEventSink {
    @JvmField
    val lifecycleRegistry = s_2(this)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val root = window.decorView
        return KeyDispatch.preDispatch(root, event) ||
            KeyDispatch.dispatch(this, root, this, event)
    }

    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val root = window.decorView
        return KeyDispatch.preDispatch(root, event) || super.dispatchKeyShortcutEvent(event)
    }

    /**
     * Calling super here reaches Activity's implementation directly, so sink callers get default
     * handling without looping back into the dispatchKeyEvent override above.
     */
    final override fun dispatchKeyEventDefault(event: KeyEvent) = super.dispatchKeyEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        C_2.b
        A_2.b(this)
    }

    override fun onSaveInstanceState(state: Bundle) {
        lifecycleRegistry.g()
        super.onSaveInstanceState(state)
    }
}
