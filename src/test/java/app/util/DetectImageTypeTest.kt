/*
 * Feeds hand-built headers through AppUtils.detectImageType and checks each result by identity
 * against KnownImageTypes. It covers every format family, headers that are too short or unknown,
 * the binary XML switch, and whether a stream that supports mark is left at its start.
 */
package app.util

import images.ImageType
import images.ImageTypeDetector
import images.KnownImageTypes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class DetectImageTypeTest {
    /** A header of ASCII strings and single bytes. */
    private fun header(vararg parts: Any) = parts.flatMap {
        // Strings become one byte per char through ISO-8859-1, so chars up to 0xFF pass through
        // unchanged. Any other part must be an Int, which is cut to its low byte.
        if (it is String) it.toByteArray(Charsets.ISO_8859_1).toList() else listOf((it as Int).toByte())
    }.toByteArray()

    private fun detect(vararg parts: Any) = AppUtils.detectImageType(ByteArrayInputStream(header(*parts)))

    /**
     * Builds RIFF with a zero size, then WEBP, then the chunk name, then four bytes, and finally
     * the flags at byte 20, the last byte detection reads.
     */
    private fun webp(chunk: String, flags: Int) = detect("RIFF", 0, 0, 0, 0, "WEBP", chunk, 10, 0, 0, 0, flags)

    @Test
    fun eachFamilyIsNamedByItsHeader() {
        val expected = mapOf(
            KnownImageTypes.JPEG to detect(0xFF, 0xD8, 0xFF, 0xE0),
            KnownImageTypes.PNG to detect(0x89, "PNG", 0x0D, 0x0A, 0x1A, 0x0A, 0, 0),
            KnownImageTypes.GIF to detect("GIF87a", 1, 0),
            KnownImageTypes.BMP to detect("BM", 0x36, 0, 0, 0),
            KnownImageTypes.ICO to detect(0, 0, 1, 0, 1, 0),
            KnownImageTypes.WEBP_SIMPLE to webp("VP8 ", 0),
            KnownImageTypes.WEBP_LOSSLESS to webp("VP8L", 0),
            KnownImageTypes.WEBP_ANIMATED to webp("VP8X", 0x12),
            KnownImageTypes.WEBP_EXTENDED_WITH_ALPHA to webp("VP8X", 0x10),
            KnownImageTypes.WEBP_EXTENDED to webp("VP8X", 0),
            KnownImageTypes.AVIF to detect(0, 0, 0, 0x1C, "ftypavif", 0, 0, 0, 0),
            KnownImageTypes.HEIF to detect(0, 0, 0, 0x18, "ftypheic", 0, 0, 0, 0),
            KnownImageTypes.DNG to detect("II*", 0, 8, 0, 0, 0),
        )
        expected.forEach { (type, detected) -> assertSame(type, detected) }
        assertSame(KnownImageTypes.GIF, detect("GIF89a", 1, 0))
        // In big-endian order the '*' supplies the 0x2A byte after a zero, and it still reports
        // DNG.
        assertSame(KnownImageTypes.DNG, detect("MM", 0, "*", 0, 0, 0, 8))
    }

    @Test
    fun shortUnknownAndDisabledHeadersAreUnknown() {
        // Each of these is unknown. Two JPEG bytes fall short of its three-byte header, plain text
        // matches nothing, an unknown WebP chunk is not guessed, and binary XML stays unknown
        // while its switch is off.
        for (unknown in listOf(detect(0xFF, 0xD8), detect("hello, world"), webp("VP9 ", 0), detect(3, 0, 8, 0, 0, 0))) {
            assertSame(ImageType.UNKNOWN, unknown)
        }
        val detector = ImageTypeDetector.instance.value
        // The detector is shared by every caller, so the switch is turned back off in finally for
        // later tests.
        detector.binaryXmlEnabled = true
        try {
            assertSame(KnownImageTypes.BINARY_XML, detect(3, 0, 8, 0, 0, 0))
        } finally {
            detector.binaryXmlEnabled = false
        }
    }

    @Test
    fun aMarkableStreamIsBackAtItsStart() {
        // ByteArrayInputStream supports mark. After detection the first byte can be read again,
        // because detection left the stream where it started.
        val stream = ByteArrayInputStream(header(0x89, "PNG", 0x0D, 0x0A, 0x1A, 0x0A, 0, 0))
        assertSame(KnownImageTypes.PNG, AppUtils.detectImageType(stream))
        assertEquals(0x89, stream.read())
    }
}
