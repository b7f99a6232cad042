/*
 * The ASCII names that mark a WebP file. matchesAt checks one of them at an offset through
 * ByteMatching, so a header too short for the name gives false.
 */
package webp

import app.util.ByteMatching

/**
 * The names in a WebP file's header: the RIFF container at 0, the WEBP format name at 8 and the
 * first chunk's name at 12.
 */
object WebpHeaders {
    @JvmField val RIFF_BYTES = ascii("RIFF")
    @JvmField val WEBP_NAME_BYTES = ascii("WEBP")
    /**
     * The simple chunk's name ends in a space, so all three chunk names are four bytes long.
     */
    @JvmField val SIMPLE_CHUNK = ascii("VP8 ")
    @JvmField val LOSSLESS_CHUNK = ascii("VP8L")
    @JvmField val EXTENDED_CHUNK = ascii("VP8X")

    @JvmStatic
    fun matchesAt(offset: Int, header: ByteArray, bytes: ByteArray) =
        ByteMatching.hasPatternAt(offset, header, bytes)

    private fun ascii(name: String) = name.toByteArray(Charsets.US_ASCII)
}
