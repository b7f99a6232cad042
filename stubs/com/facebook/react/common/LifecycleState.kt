// Stand-in for React Native, the host that loads these modules and runs their JavaScript; it cannot
// run on the JVM, so this holds only the members that the modules and MainActivity call.
package com.facebook.react.common

/** Where the host's activity is in its lifecycle. */
enum class LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED,
}
