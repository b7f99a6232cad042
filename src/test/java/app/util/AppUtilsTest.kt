/*
 * Runs AppUtils under Robolectric against real platform views, motion events, a scroll view and a
 * launched activity. Several tests change shared state, such as TimeoutNode's companion and the
 * pointer event pool, and then check what AppUtils does with it. The two tag keys at the end must
 * match the keys AppUtils reads and writes, or the focus and order test cannot see its tags.
 */
package app.util

import accessibility.AccessibilityOrderView
import http.HttpStatusLine
import pointer.PointerEventState
import pointer.PooledPointerEvent
import protocols.HttpProtocol
import scrolling.ScrollCommandTarget
import scrolling.ScrollToArgs
import scrolling.ScrollToEndArgs
import timeout.TimeoutNode

import android.app.Application
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.ScrollView

import com.facebook.react.bridge.JavaOnlyArray

import net.dordevio.avestodo.MainActivity

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

import java.io.Closeable
import java.io.IOException
import java.net.ProtocolException

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun statusLinesOfBothVersionsAndIcyParse() {
        assertEquals(HttpStatusLine(HttpProtocol.HTTP_1_1, 200, "OK"), AppUtils.parseStatusLine("HTTP/1.1 200 OK"))
        // A line with no message gives an empty string, not null.
        assertEquals(HttpStatusLine(HttpProtocol.HTTP_1_0, 404, ""), AppUtils.parseStatusLine("HTTP/1.0 404"))
        // An ICY line is accepted and reported as HTTP/1.0.
        assertEquals(HttpStatusLine(HttpProtocol.HTTP_1_0, 200, "OK"), AppUtils.parseStatusLine("ICY 200 OK"))
        // Each of these is rejected: an unknown minor version, no code, a non-digit code, no space
        // before the message, a two-digit code and an unknown protocol.
        for (malformed in listOf("HTTP/1.2 200 OK", "HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "ICY 20", "SPDY/3 200")) {
            assertThrows(malformed, ProtocolException::class.java) { AppUtils.parseStatusLine(malformed) }
        }
    }

    @Test
    fun awaitTimeoutGivesExpiredNodesUnlinkedAndTheHeadAfterAnIdlePeriod() {
        val head = TimeoutNode(0).also { TimeoutNode.head = it }
        // awaitTimeout is always called here while holding TimeoutNode's class monitor, which
        // guards the list.
        val await = { synchronized(TimeoutNode::class.java) { AppUtils.awaitTimeout() } }

        // A deadline one nanosecond in the past has already expired by the time the waiter runs.
        val expired = TimeoutNode(System.nanoTime() - 1)
        head.next = expired.apply { next = TimeoutNode(Long.MAX_VALUE) }
        val next = expired.next
        // The expired first node is returned at once with its next cleared. The head then points
        // at the node that followed it.
        assertSame(expired, await())
        assertNull(expired.next)
        assertSame(next, head.next)

        // For a deadline 20 ms ahead, the waiter returns null and leaves the node in the list.
        head.next = TimeoutNode(System.nanoTime() + 20_000_000)
        assertNull(await())
        assertTrue(head.next != null)

        // With an empty list and a 20 ms idle timeout, the head itself is returned once the list
        // has stayed empty that long.
        head.next = null
        val idle = TimeoutNode.idleTimeoutMillis
        TimeoutNode.idleTimeoutMillis = 20
        // The idle timeout is put back in finally, so later tests keep the sixty-second default
        // even if the assertion fails.
        try {
            assertSame(head, await())
        } finally {
            TimeoutNode.idleTimeoutMillis = idle
        }
    }

    @Test
    fun commandGroupsAndAccessibilityOrderKeepAndRestoreFocus() {
        val root = FrameLayout(app)
        // Views a and b carry order names. c carries none, so it matches no name in any list.
        val (a, b, c) = listOf("a", "b", null).map { tag ->
            View(app).apply { isFocusable = true; setTag(ORDER_TAG, tag) }.also(root::addView)
        }
        val focusable = { listOf(a, b, c).map { it.isFocusable } }

        // Only views whose name is in the group stay focusable, so b and c lose focus.
        AppUtils.handleCommandGroup(root, listOf("a"))
        assertEquals(listOf(true, false, false), focusable())
        val order = AccessibilityOrderView(app)
        val result = arrayOfNulls<View>(2)
        // Each named view is placed at its name's index in the list, so b goes to 0 and a to 1.
        // The result array has one slot per name.
        AppUtils.indexAccessibilityViews(root, order, listOf("b", "a"), result)
        assertArrayEquals(arrayOf(b, a), result)

        // restoreFocusability restores focus but leaves the order tags. c, although it has no
        // name, was still tagged with the order view.
        AppUtils.restoreFocusability(root)
        assertEquals(listOf(true, true, true), focusable())
        assertSame(order, c.getTag(ORDERED_BY_TAG))
        AppUtils.handleCommandGroup(root, listOf("a"))
        // restoreFocusableState restores focus and also clears the order tag from the root and
        // from every child.
        AppUtils.restoreFocusableState(root)
        assertEquals(listOf(true, true, true), focusable())
        assertTrue(listOf(root, a, b, c).all { it.getTag(ORDERED_BY_TAG) == null })
    }

    @Test
    fun pooledEventCopiesTheMotionEvent() {
        // The event time 1234, not the down time 1000, becomes the pooled event's time.
        val motion = MotionEvent.obtain(1000, 1234, MotionEvent.ACTION_DOWN, 5f, 6f, 0)
        val state = PointerEventState(7)
        val targets = arrayListOf("target")
        // One event is offered to the pool, so the first obtain takes it back and the second,
        // finding the pool empty, makes a new one.
        val pooled = PooledPointerEvent().also { PooledPointerEvent.pool.offer(it) }

        val event = AppUtils.obtainPooledEvent("topPointerDown", 3, state, motion, targets)
        assertSame(pooled, event)
        // The pooled event holds a separate MotionEvent with the same action and coordinates, not
        // the caller's object.
        assertNotSame(motion, event.motionEvent)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, 5f, 6f), event.motionEvent!!.let { listOf(it.action, it.x, it.y) })
        // The surface id, 7, comes from the state, and the type, 3, comes from the argument.
        assertEquals(listOf(7, 3, 1234L, "topPointerDown"), listOf(event.surfaceId, event.type, event.eventTime, event.eventName))
        assertSame(state, event.eventState)
        assertSame(targets, event.hitTargets)
        // The pool is now empty, so a new instance is returned.
        assertNotSame(pooled, AppUtils.obtainPooledEvent("topPointerUp", 3, state, motion, targets))
    }

    /** Plays React Native's scroll view manager over a real ScrollView. */
    private class ScrollViewManager : ScrollCommandTarget<ScrollView> {
        var flashed = false

        override fun scrollTo(view: ScrollView, args: ScrollToArgs) = view.scrollTo(args.x, args.y)

        override fun scrollToEnd(view: ScrollView, args: ScrollToEndArgs) {
            // Scrolls so that the child's bottom meets the view's bottom. Here that is 1000 - 200
            // = 800.
            view.scrollTo(0, view.getChildAt(0).height - view.height)
        }

        override fun flashScrollIndicators(view: ScrollView) {
            flashed = true
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun scrollCommandsMoveAScrollViewByDipsByIdAndByName() {
        // A child at least 1000 px tall in a 100 x 200 view leaves 800 px to scroll.
        val view = ScrollView(app).apply { addView(View(app).apply { minimumHeight = 1000 }) }
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 200)
        val manager = ScrollViewManager()

        // Command 1 is scrollTo. The arguments are taken in dp, so 40.2 dp at xhdpi (2 px per dp)
        // gives 80.4, which lands as 80.
        AppUtils.receiveCommand(manager, view, 1, JavaOnlyArray(0.0, 40.2, false))
        assertEquals(80, view.scrollY)
        // The named command takes the same arguments, so 10 dp gives 20 px. The animated flag
        // reaches the manager, and this manager ignores it.
        AppUtils.receiveNamedCommand(manager, view, "scrollTo", JavaOnlyArray(0.0, 10.0, true))
        assertEquals(20, view.scrollY)
        // Command 2 is scrollToEnd.
        AppUtils.receiveCommand(manager, view, 2, JavaOnlyArray(false))
        assertEquals(800, view.scrollY)
        AppUtils.receiveNamedCommand(manager, view, "flashScrollIndicators", null)
        assertTrue(manager.flashed)
        // An unknown number or name throws IllegalArgumentException instead of being ignored.
        assertThrows(IllegalArgumentException::class.java) { AppUtils.receiveCommand(manager, view, 9, null) }
        assertThrows(IllegalArgumentException::class.java) { AppUtils.receiveNamedCommand(manager, view, "zoom", null) }
    }

    @Test
    fun closeFinallyKeepsTheCauseAndAddsTheCloseFailure() {
        val cause = IOException("read failed")
        val closeFailure = IOException("close failed")
        // When a cause is pending, a failing close is added to that cause as suppressed instead of
        // being thrown.
        AppUtils.closeFinally(Closeable { throw closeFailure }, cause)
        assertArrayEquals(arrayOf<Throwable>(closeFailure), cause.suppressed)

        var closed = false
        // With no cause, the resource is still closed.
        AppUtils.closeFinally(Closeable { closed = true }, null)
        assertTrue(closed)
        // A null resource is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { AppUtils.closeFinally(null, null) }
    }

    @Test
    fun windowLogThemeAndEmojiLookups() {
        // A fully set-up MainActivity provides a real window.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = View(activity).also(activity::setContentView)
        // A view set as content finds its activity's window, while a view never attached to one
        // gives null.
        assertSame(activity.window, AppUtils.findWindow(content))
        assertNull(AppUtils.findWindow(View(activity)))

        // The message reaches Android's log, which ShadowLog captures here.
        AppUtils.log("connection lost")
        assertTrue(ShadowLog.getLogs().any { it.msg == "connection lost" })

        // Both a light and a dark Material theme are tried. For each, the highlight color must be
        // the default color of whatever textColorHighlight resolves to, and the two results must
        // differ.
        val highlights = listOf(android.R.style.Theme_Material_Light, android.R.style.Theme_Material).map { theme ->
            val context = ContextThemeWrapper(app, theme)
            val value = TypedValue().also { context.theme.resolveAttribute(android.R.attr.textColorHighlight, it, true) }
            assertEquals(context.getColorStateList(value.resourceId).defaultColor, AppUtils.getHighlightColor(context))
            AppUtils.getHighlightColor(context)
        }
        assertNotEquals(highlights[0], highlights[1])

        // Only the element type is checked, not the contents.
        assertTrue(AppUtils.emojiConsistencySet().all { it is IntArray })
    }

    private companion object {
        const val ORDER_TAG = 2131230967
        const val ORDERED_BY_TAG = 2131230766
    }
}
