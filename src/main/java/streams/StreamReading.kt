/*
 * Fills a buffer as far as the stream allows, looping because a single read may return fewer bytes
 * than were asked for.
 */
package streams

import java.io.InputStream

object StreamReading {
    /** Reads into [buffer] until [length] bytes or the end of [stream]; returns how many it read. */
    @JvmStatic
    fun read(stream: InputStream, buffer: ByteArray, length: Int): Int {
        var total = 0
        while (total < length) {
            val count = stream.read(buffer, total, length - total)
            // A count of -1 means the stream has ended, and the total so far is returned. For
            // example, a 5-byte stream asked for 21 bytes gives 5.
            if (count < 0) break
            total += count
        }
        return total
    }
}
