/*
 * Captures how a module settled the promise, its resolved value or its rejection code, and lets a
 * test wait for either outcome on a one-shot latch, failing after 10 seconds; messages and
 * throwables are dropped.
 */
package net.dordevio.avestodo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A promise that a test reads after a module settles it. */
class TestPromise : Promise {
    /**
     * A second settle still overwrites the fields, but the count stays at zero.
     */
    private val settled = CountDownLatch(1)
    var value: Any? = null
        private set
    var rejectedWith: String? = null
        private set

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?) {
        rejectedWith = code
        settled.countDown()
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

    /** Waits for a module's worker to settle it. */
    fun await() = apply { check(settled.await(10, TimeUnit.SECONDS)) { "promise not settled" } }

    /** The resolved map's values, for a promise that resolved a WritableMap. */
    fun map() = (value as WritableMap).toHashMap()
}
