/*
 * Nodes of a singly linked list of deadlines, whose shared head and idle timeout live in the
 * companion. The waiter is called while holding this class's monitor. idleTimeoutNanos is
 * recomputed on every read, so 60000 ms gives 60000000000 ns, and a change to the millis takes
 * effect at once.
 */
package timeout

import java.util.concurrent.TimeUnit

/**
 * A queued timeout. The queue is a list after [head], earliest deadline first, guarded by the
 * monitor of this class.
 */
class TimeoutNode(
    /** The deadline, on the System.nanoTime() clock. */
    @JvmField var timeoutAt: Long
) {
    @JvmField
    var next: TimeoutNode? = null

    companion object {
        /** The list's head, which holds no timeout of its own; set up by the list's owner. */
        @JvmField
        var head: TimeoutNode? = null

        /** How long the list may stay empty before its waiter gives up. */
        @JvmField
        var idleTimeoutMillis = TimeUnit.SECONDS.toMillis(60)

        /** [idleTimeoutMillis] in nanoseconds. */
        val idleTimeoutNanos: Long
            get() = TimeUnit.MILLISECONDS.toNanos(idleTimeoutMillis)
    }
}
