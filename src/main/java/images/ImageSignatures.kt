/*
 * Fixed byte patterns that a stream's first bytes are compared against, each built once. Some are
 * built from ASCII text and the others from listed values, so text and raw bytes can be mixed in
 * one signature.
 */
package images

/**
 * The leading bytes by which each format names itself.
 */
object ImageSignatures {
    /**
     * These arrays are public fields shared by every caller, so writing into one changes it for
     * all.
     */
    @JvmField val JPEG_HEADER = bytes(0xFF, 0xD8, 0xFF)
    @JvmField val PNG_HEADER = bytes(0x89, 'P'.code, 'N'.code, 'G'.code, 0x0D, 0x0A, 0x1A, 0x0A)
    @JvmField val GIF87A_HEADER = "GIF87a".toByteArray(Charsets.US_ASCII)
    @JvmField val GIF89A_HEADER = "GIF89a".toByteArray(Charsets.US_ASCII)
    @JvmField val BMP_HEADER = "BM".toByteArray(Charsets.US_ASCII)
    @JvmField val ICO_HEADER = bytes(0x00, 0x00, 0x01, 0x00)

    /** ISO base media files (AVIF, HEIF) open with a box of this type, after its 4-byte size. */
    @JvmField val AVIF_BOX_TYPE = "ftyp".toByteArray(Charsets.US_ASCII)
    @JvmField val AVIF_BRAND = "avif".toByteArray(Charsets.US_ASCII)
    /**
     * HEIF reuses the very array AVIF uses for the box type, so the two formats differ only in
     * their brand.
     */
    @JvmField val HEIF_BOX_TYPE = AVIF_BOX_TYPE
    /**
     * A match against any one of these brands means HEIF. The strings are turned into byte arrays
     * once, when the object is created.
     */
    @JvmField val HEIF_BRANDS = listOf("heic", "heix", "hevc", "hevx", "mif1", "msf1")
        .map { it.toByteArray(Charsets.US_ASCII) }

    /** Android's compiled XML: the RES_XML_TYPE chunk type and its 8-byte header size. */
    @JvmField val BINARY_XML_HEADER = bytes(0x03, 0x00, 0x08, 0x00)

    /** DNG is TIFF: "II" then 42 little-endian, or "MM" then 42 big-endian. */
    @JvmField val DNG_HEADER_LE = bytes('I'.code, 'I'.code, 0x2A, 0x00)
    @JvmField val DNG_HEADER_BE = bytes('M'.code, 'M'.code, 0x00, 0x2A)
    /**
     * Both byte orders are four bytes long, so one length serves both checks.
     */
    @JvmField val DNG_HEADER_LENGTH = DNG_HEADER_LE.size

    /**
     * toByte keeps the low eight bits, so a value above 0x7F becomes a negative byte that still
     * equals the same byte read from a stream.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
