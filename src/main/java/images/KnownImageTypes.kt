/*
 * One shared ImageType per recognised format. Results are compared with these by identity, so a
 * new ImageType with the same name would not match.
 */
package images

/**
 * The formats that AppUtils.detectImageType recognises.
 */
object KnownImageTypes {
    /**
     * The five WebP kinds are told apart by the first chunk's name and, for VP8X, by the flags
     * byte, as the detection tests show.
     */
    @JvmField val WEBP_SIMPLE = ImageType("WEBP_SIMPLE")
    @JvmField val WEBP_LOSSLESS = ImageType("WEBP_LOSSLESS")
    @JvmField val WEBP_ANIMATED = ImageType("WEBP_ANIMATED")
    @JvmField val WEBP_EXTENDED_WITH_ALPHA = ImageType("WEBP_EXTENDED_WITH_ALPHA")
    @JvmField val WEBP_EXTENDED = ImageType("WEBP_EXTENDED")
    @JvmField val JPEG = ImageType("JPEG")
    @JvmField val PNG = ImageType("PNG")
    @JvmField val GIF = ImageType("GIF")
    @JvmField val BMP = ImageType("BMP")
    @JvmField val ICO = ImageType("ICO")
    @JvmField val AVIF = ImageType("AVIF")
    @JvmField val HEIF = ImageType("HEIF")
    @JvmField val BINARY_XML = ImageType("BINARY_XML")
    @JvmField val DNG = ImageType("DNG")
}
