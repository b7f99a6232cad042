/*
 * Checks whether a byte pattern appears in a header at a given offset, and startsWith fixes that
 * offset at zero.
 */
package app.util

/**
 * Compares a header's bytes with a pattern.
 */
object ByteMatching {
    @JvmStatic
    fun startsWith(header: ByteArray, bytes: ByteArray) = hasPatternAt(0, header, bytes)

    /** True when [bytes] stand in [header] from [offset] on. */
    @JvmStatic
    fun hasPatternAt(offset: Int, header: ByteArray, bytes: ByteArray): Boolean {
        // An offset that is out of range gives false rather than an exception. For example, a
        // 4-byte pattern at offset 8 of a 10-byte header fails because 12 > 10.
        if (offset < 0 || offset + bytes.size > header.size) return false
        return bytes.indices.all { header[offset + it] == bytes[it] }
    }
}
