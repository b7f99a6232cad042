package webp

import android.os.Build

import app.util.ByteMatching

/**
 * The names in a WebP file's header: the RIFF container at 0, the WEBP format name at 8 and the
 * first chunk's name at 12.
 */
object WebpHeaders {
    @JvmField val RIFF_BYTES = ascii("RIFF")
    @JvmField val WEBP_NAME_BYTES = ascii("WEBP")
    @JvmField val SIMPLE_CHUNK = ascii("VP8 ")
    @JvmField val LOSSLESS_CHUNK = ascii("VP8L")
    @JvmField val EXTENDED_CHUNK = ascii("VP8X")

    /** True where the platform cannot decode every kind of WebP itself (before API 18). */
    @JvmField val supportRequired = Build.VERSION.SDK_INT < 18

    @JvmStatic
    fun matchesAt(offset: Int, header: ByteArray, bytes: ByteArray) =
        ByteMatching.hasPatternAt(offset, header, bytes)

    private fun ascii(name: String) = name.toByteArray(Charsets.US_ASCII)
}
