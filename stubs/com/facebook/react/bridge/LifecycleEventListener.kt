// Stand-in for React Native, the host that loads these modules and runs their JavaScript; it cannot
// run on the JVM, so this holds only the members that the modules and MainActivity call.
package com.facebook.react.bridge

/** Told by [ReactApplicationContext] when the host's activity resumes, pauses or is destroyed. */
interface LifecycleEventListener {
    fun onHostResume()

    fun onHostPause()

    fun onHostDestroy()
}
