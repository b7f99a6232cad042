// Stand-in for the minified AndroidX lifecycle library, which no registry serves under these names.
package androidx.lifecycle

/** Process-wide lifecycle reporting; reading [b] makes sure it is set up before an activity is created. */
object C_2 {
    @JvmField
    val b: Any = this
}
