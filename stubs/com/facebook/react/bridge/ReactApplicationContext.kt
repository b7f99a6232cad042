// Stand-in for React Native, the host that loads these modules and runs their JavaScript; it cannot
// run on the JVM, so this holds only the members that the modules and MainActivity call.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import com.facebook.react.common.LifecycleState

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The modules' context over the app's context. The host calls [onHostResume], [onHostPause] and
 * [onHostDestroy] as its activity moves, and the context tells its listeners.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val listeners = CopyOnWriteArraySet<LifecycleEventListener>()
    private var activity: WeakReference<Activity>? = null

    var lifecycleState = LifecycleState.BEFORE_CREATE
        private set

    /** The host's activity while it is resumed or paused, null before and after. */
    val currentActivity: Activity?
        get() = activity?.get()

    /**
     * Unlike React Native, adding a listener while RESUMED does not call its onHostResume at once.
     */
    fun addLifecycleEventListener(listener: LifecycleEventListener) {
        listeners.add(listener)
    }

    fun removeLifecycleEventListener(listener: LifecycleEventListener) {
        listeners.remove(listener)
    }

    fun onHostResume(activity: Activity?) {
        this.activity = WeakReference(activity)
        lifecycleState = LifecycleState.RESUMED
        listeners.forEach { it.onHostResume() }
    }

    fun onHostPause() {
        lifecycleState = LifecycleState.BEFORE_RESUME
        listeners.forEach { it.onHostPause() }
    }

    fun onHostDestroy() {
        lifecycleState = LifecycleState.BEFORE_CREATE
        listeners.forEach { it.onHostDestroy() }
        activity = null
    }
}
