/*
 * Turns a null that is not allowed into an AssertionError.
 */
package checks

object Checks {
    /** Returns [value], or throws an AssertionError when it is null. */
    @JvmStatic
    fun <T> assertNotNull(value: T?): T = value ?: throw AssertionError("Expected a non-null value")
}
