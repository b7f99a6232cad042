// Stand-in for React Native, the host that loads these modules and runs their JavaScript; it cannot
// run on the JVM, so this holds only the members that the modules and MainActivity call.
package com.facebook.react.bridge

/** A map handed to JavaScript; [toHashMap] reads its values back. */
class WritableMap {
    /**
     * A class here; React Native's WritableMap is an interface.
     */
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun toHashMap() = HashMap(values)
}
