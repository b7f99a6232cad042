/*
 * A mutable pointer event kept for reuse. Surface, type and time can be written only through init;
 * the other fields are set directly by whoever fills the event.
 */
package pointer

import android.view.MotionEvent

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A pointer event for JavaScript, reused through [pool].
 */
class PooledPointerEvent {
    /**
     * These stay at -1 and zero until init is called.
     */
    var surfaceId = -1
        private set
    var type = 0
        private set
    var eventTime = 0L
        private set
    var eventName: String? = null
    var motionEvent: MotionEvent? = null
    var coalescingKey = 0
    var eventState: PointerEventState? = null
    var hitTargets: List<*>? = null

    fun init(surfaceId: Int, type: Int, eventTime: Long) {
        this.surfaceId = surfaceId
        this.type = type
        this.eventTime = eventTime
    }

    /** Events free for reuse: a dispatched event is offered back, [acquire] takes one out. */
    class Pool : ConcurrentLinkedQueue<PooledPointerEvent>() {
        /**
         * Returns null when the queue is empty, in which case the caller has to create a fresh
         * event.
         */
        fun acquire(): PooledPointerEvent? = poll()
    }

    companion object {
        @JvmField
        val pool = Pool()
    }
}
