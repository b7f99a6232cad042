// Stand-in for the minified AndroidX lifecycle library, which no registry serves under these names.
package androidx.lifecycle

/** The lifecycle registry of [owner]. */
class s_2(val owner: q_2) {
    @JvmField
    var state = "INITIALIZED"

    /** Marks the lifecycle CREATED, as when the owner's instance state is saved. */
    fun g() {
        state = "CREATED"
    }
}
