/*
 * Checks that MainActivity hosts its modules, copies the launch extras into its companion fields
 * and passes each lifecycle step to the React context. It also checks that a back press reaches a
 * focused view before it can finish the activity.
 */
package net.dordevio.avestodo

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View

import com.facebook.react.common.LifecycleState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN)
            .putExtra(MainActivity.EXTRA_STORE_DEMO_LOCALE, "en")
            .putExtra(MainActivity.EXTRA_DIAGNOSTIC_REQUESTED, true)
    ).setup()

    @Test
    fun hostsTheModulesAndHandsOnItsLifecycle() {
        val controller = launch()
        val activity = controller.get()
        // The extras set in launch() reach the companion fields during onCreate.
        assertEquals("en", MainActivity.storeDemoLocale)
        assertTrue(MainActivity.diagnosticRequested)
        assertEquals(setOf("AppInfo", "VoiceNotes"), activity.modules.keys)
        assertEquals(LifecycleState.RESUMED, activity.reactContext.lifecycleState)
        assertSame(activity, activity.reactContext.currentActivity)

        // Pausing moves the context back to BEFORE_RESUME. Stopping and destroying take it to
        // BEFORE_CREATE and drop its current activity.
        controller.pause()
        assertEquals(LifecycleState.BEFORE_RESUME, activity.reactContext.lifecycleState)
        controller.stop().destroy()
        assertEquals(LifecycleState.BEFORE_CREATE, activity.reactContext.lifecycleState)
        assertNull(activity.reactContext.currentActivity)
    }

    @Test
    fun backFinishesUnlessAFocusedViewConsumesIt() {
        val activity = launch().get()
        var consume = true
        val view = View(activity).apply { isFocusable = true }
        view.setOnKeyListener { _, keyCode, _ -> consume && keyCode == KeyEvent.KEYCODE_BACK }
        activity.setContentView(view)
        // Runs the main thread's pending work from setContentView before the view asks for focus.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.requestFocus())
        // Sends both the down and the up of a back press through the activity's own dispatch.
        val pressBack = {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            }
        }

        // While the view consumes back, the activity stays open. Once the view stops consuming,
        // back reaches the activity and it finishes.
        pressBack()
        assertFalse(activity.isFinishing)
        consume = false
        pressBack()
        assertTrue(activity.isFinishing)
    }
}
