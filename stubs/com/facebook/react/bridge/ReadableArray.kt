// Stand-in for React Native, the host that loads these modules and runs their JavaScript; it cannot
// run on the JVM, so this holds only the members that the modules and MainActivity call.
package com.facebook.react.bridge

/** An array that JavaScript passed in. */
interface ReadableArray {
    fun getBoolean(index: Int): Boolean

    fun getDouble(index: Int): Double

    fun toArrayList(): ArrayList<Any?>
}

/** A [ReadableArray] of the given values, as the host builds one from a JavaScript array. */
class JavaOnlyArray(vararg values: Any?) : ReadableArray {
    private val values = values.toList()

    override fun getBoolean(index: Int) = values[index] as Boolean

    override fun getDouble(index: Int) = (values[index] as Number).toDouble()

    override fun toArrayList() = ArrayList(values)
}
