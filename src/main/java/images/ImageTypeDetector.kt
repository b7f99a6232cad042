/*
 * A single instance is created on first use of instance.value. The switch is volatile, so a change
 * made on one thread is seen by detection running on another.
 */
package images

/**
 * Settings for AppUtils.detectImageType, shared by every caller.
 */
class ImageTypeDetector private constructor() {
    /** Bytes read from a stream: up to the WebP feature flags at byte 20, the furthest check. */
    val maxHeaderLength = 21

    /** Binary XML is reported only once a caller turns this on. */
    @Volatile
    var binaryXmlEnabled = false

    companion object {
        @JvmField
        val instance: Lazy<ImageTypeDetector> = lazy { ImageTypeDetector() }
    }
}
