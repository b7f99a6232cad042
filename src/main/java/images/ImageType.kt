/*
 * Formats are told apart by identity, because equals is not overridden and the tests use
 * assertSame.
 */
package images

/**
 * An image format that a stream's header was found to hold.
 */
open class ImageType(val name: String) {
    companion object {
        /** No known format matched. */
        @JvmField
        val UNKNOWN = ImageType("UNKNOWN")
    }
}
