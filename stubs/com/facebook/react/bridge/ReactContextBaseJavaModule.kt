// Stand-in for React Native, the host that loads these modules and runs their JavaScript; it cannot
// run on the JVM, so this holds only the members that the modules and MainActivity call.
package com.facebook.react.bridge

/** A native module, found by JavaScript under [getName]. */
abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) {
    /**
     * Unlike React Native, the context is not kept.
     */
    abstract fun getName(): String

    /** Values that JavaScript reads once, when it first loads the module. */
    open fun getConstants(): MutableMap<String, Any>? = null

    /** Called when the host lets go of the module. */
    open fun invalidate() {
    }
}
