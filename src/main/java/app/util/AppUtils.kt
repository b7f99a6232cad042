/*
 * Gathers static helpers in the companion of an abstract class, exposed to Java through
 * @JvmStatic. Several of them share state through view tags. handleCommandGroup saves each view's
 * focusability under one key before disabling it, and indexAccessibilityViews attaches an order
 * view under another. The two restore methods read those keys back, so a tree should be grouped or
 * indexed before it is restored. Both scroll command receivers check their inputs and route
 * scrollTo through handleScrollTo, while the other helpers sniff image types, cut audio into WAV
 * files, parse HTTP status lines and wait on a shared timeout queue.
 */
package app.util

import protocols.HttpProtocol

import audio.WaveformResult
import accessibility.AccessibilityOrderView
import checks.Checks
import http.HttpStatusLine
import images.ImageSignatures
import images.ImageType
import images.ImageTypeDetector
import images.KnownImageTypes
import pointer.PointerEventState
import pointer.PooledPointerEvent
import streams.StreamReading
import tags.EventTag
import timeout.TimeoutNode
import units.PixelConversions
import webp.WebpHeaders

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import com.facebook.react.bridge.ReadableArray

import io.sentry.android.replay.E_2
import io.sentry.i2_2

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.ProtocolException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ScheduledExecutorService

import kotlin.math.max

import scrolling.ScrollCommandTarget
import scrolling.ScrollToArgs
import scrolling.ScrollToEndArgs

/**
 * Subclasses supply handleCommand; every other member lives in the companion and needs no
 * instance.
 */
abstract class AppUtils {

    abstract fun handleCommand(code: Int)

    companion object {
        @JvmStatic
        fun log(msg: String) {
            i2_2.d().a(msg)
        }

        @JvmField
        var scheduler: ScheduledExecutorService? = null

        /**
         * Waits for the earliest queued timeout. Returns it unlinked once it has expired, the list head
         * when nothing was queued for the whole idle period, or null after waiting.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitTimeout(): TimeoutNode? {
            // The head acts as a sentinel whose next link is the first queued node. The caller
            // must hold the TimeoutNode class monitor, because Object.wait throws
            // IllegalMonitorStateException otherwise.
            val node = TimeoutNode.head!!.next
            if (node == null) {
                // With an empty queue this sleeps up to the idle timeout. It reports the head only
                // if the queue is still empty and the full idle period really passed in
                // nanoseconds, so an early notify or a spurious wakeup yields null instead.
                val startNanos = System.nanoTime()
                (TimeoutNode::class.java as java.lang.Object).wait(TimeoutNode.idleTimeoutMillis)
                return if (TimeoutNode.head!!.next == null &&
                    System.nanoTime() - startNanos >= TimeoutNode.idleTimeoutNanos
                ) {
                    TimeoutNode.head
                } else {
                    null
                }
            }
            // If the node has not expired yet, this waits for the remaining time and returns null,
            // so the caller loops and checks again, since the queue may have changed during the
            // wait.
            val waitNanos = node.timeoutAt - System.nanoTime()
            if (waitNanos > 0L) {
                // Object.wait takes milliseconds plus a nanosecond remainder; with 2,500,000 ns
                // left it waits 2 ms and 500,000 ns.
                val waitMillis = waitNanos / 1000000L
                (TimeoutNode::class.java as java.lang.Object).wait(waitMillis, (waitNanos - waitMillis * 1000000L).toInt())
                return null
            }
            // Once expired, the node is unlinked from the front and its next link is cleared, so
            // the returned node no longer points into the queue.
            TimeoutNode.head!!.next = node.next
            node.next = null
            return node
        }

        // Walks the whole subtree and makes unfocusable every view whose id tag, the same tag
        // indexAccessibilityViews looks up, is not among the group entries. Views in the group
        // keep their current focusability, and the recursion continues into children either way.
        @JvmStatic
        fun handleCommandGroup(view: View, group: List<Any?>) {
            if (!group.contains(view.getTag(2131230967))) {
                // The original focusability is saved only the first time, so calling this again on
                // a view that is already disabled does not overwrite the saved value with false.
                if (view.getTag(2131230874) == null) {
                    view.setTag(2131230874, view.isFocusable)
                }
                view.isFocusable = false
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    handleCommandGroup(view.getChildAt(i), group)
                }
            }
        }

        // Reapplies the focusability saved by handleCommandGroup across the subtree and leaves
        // views with no saved value alone. It also drops the order view attached by
        // indexAccessibilityViews, while the saved focusability tag itself stays on the view.
        @JvmStatic
        fun restoreFocusableState(view: View) {
            (view.getTag(2131230874) as Boolean?)?.let { view.isFocusable = it }
            if (view.getTag(2131230766) as View? != null) {
                view.setTag(2131230766, null)
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    restoreFocusableState(view.getChildAt(i))
                }
            }
        }

        // Does the same walk as restoreFocusableState but only restores focusability, so any
        // attached order view stays in place.
        @JvmStatic
        fun restoreFocusability(view: View) {
            (view.getTag(2131230874) as Boolean?)?.let { view.isFocusable = it }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    restoreFocusability(view.getChildAt(i))
                }
            }
        }

        // When a cause is given, a failure while closing is added to it as a suppressed exception
        // and swallowed, so the original error stays the one the caller sees. Without a cause, any
        // exception from close propagates.
        @JvmStatic
        fun closeFinally(closeable: AutoCloseable?, cause: Throwable?) {
            if (cause != null) {
                try {
                    closeable?.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
                return
            }
            if (closeable == null) {
                throw IllegalArgumentException()
            }
            closeable.close()
        }

        // Reuses an event from the pool when one is free and otherwise allocates a new one. Every
        // field is reset because a pooled instance still carries values from its last use.
        @JvmStatic
        fun obtainPooledEvent(
            eventName: String,
            type: Int,
            eventState: PointerEventState,
            motion: MotionEvent,
            hitTargets: ArrayList<*>
        ): PooledPointerEvent {
            val pooled = PooledPointerEvent.pool.acquire() ?: PooledPointerEvent()
            Checks.assertNotNull(motion)
            pooled.init(eventState.surfaceId, type, motion.eventTime)
            pooled.eventName = eventName
            // MotionEvent.obtain makes a separate copy, so the pooled event stays valid after the
            // caller recycles its own motion event.
            pooled.motionEvent = MotionEvent.obtain(motion)
            pooled.coalescingKey = 0
            pooled.eventState = eventState
            pooled.hitTargets = hitTargets
            return pooled
        }

        // Dispatches numeric scroll commands: 1 is scrollTo with x and y in dips plus a boolean, 2
        // is scrollToEnd with its boolean at index 0, and 3 is flashScrollIndicators, which needs
        // no args. Any other id throws IllegalArgumentException naming the manager class. A null
        // view, or null args for commands 1 and 2, throws IllegalStateException from checkNotNull.
        @JvmStatic
        fun <T : FrameLayout> receiveCommand(
            viewManager: ScrollCommandTarget<T>,
            scrollView: T?,
            commandId: Int,
            args: ReadableArray?
        ) {
            checkNotNull(scrollView)
            when (commandId) {
                1 -> {
                    checkNotNull(args)
                    handleScrollTo(viewManager, scrollView, args)
                }
                2 -> {
                    checkNotNull(args)
                    viewManager.scrollToEnd(scrollView, ScrollToEndArgs(args.getBoolean(0)))
                }
                3 -> viewManager.flashScrollIndicators(scrollView)
                else -> throw IllegalArgumentException(
                    "Unsupported command $commandId received by ${viewManager.javaClass.simpleName}."
                )
            }
        }

        // The string form of receiveCommand, with the same three commands, argument layouts and
        // failures, keyed by command name instead of number.
        @JvmStatic
        fun <T : FrameLayout> receiveNamedCommand(
            viewManager: ScrollCommandTarget<T>,
            scrollView: T?,
            commandId: String,
            args: ReadableArray?
        ) {
            checkNotNull(scrollView)
            when (commandId) {
                "scrollTo" -> {
                    checkNotNull(args)
                    handleScrollTo(viewManager, scrollView, args)
                }
                "scrollToEnd" -> {
                    checkNotNull(args)
                    viewManager.scrollToEnd(scrollView, ScrollToEndArgs(args.getBoolean(0)))
                }
                "flashScrollIndicators" -> viewManager.flashScrollIndicators(scrollView)
                else -> throw IllegalArgumentException(
                    "Unsupported command $commandId received by ${viewManager.javaClass.simpleName}."
                )
            }
        }

        // Stores the tag under its own key, apart from the keys used by the focus and
        // accessibility helpers.
        @JvmStatic
        fun setEventTag(view: View, value: EventTag) {
            view.setTag(2131230970, value)
        }

        // Tags every view in the subtree with orderView. Each view whose id tag appears in
        // axOrderList is written into result at that entry's position, so result ends up in the
        // list's order. result must be at least as long as axOrderList, and slots for entries with
        // no matching view stay untouched.
        @JvmStatic
        fun indexAccessibilityViews(
            view: View,
            orderView: AccessibilityOrderView,
            axOrderList: List<Any?>,
            result: Array<View?>
        ) {
            val tag = view.getTag(2131230967)
            view.setTag(2131230766, orderView)
            if (axOrderList.contains(tag)) {
                // indexOf finds the first matching entry, so a duplicate entry never receives a
                // view. When two views share a tag, the one visited later overwrites the earlier,
                // and a parent is visited before its children.
                val index = axOrderList.indexOf(tag)
                if (index != -1) {
                    result[index] = view
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    indexAccessibilityViews(view.getChildAt(i), orderView, axOrderList, result)
                }
            }
        }

        // Resolves textColorHighlight from the context theme and returns its default color, or 0
        // when the attribute has no color state list. The typed array is recycled after the value
        // has been read.
        @JvmStatic
        fun getHighlightColor(context: Context): Int {
            val attrs = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.textColorHighlight))
            return (attrs.getColorStateList(0)?.defaultColor ?: 0).also { attrs.recycle() }
        }

        // Looks up the platform method by reflection, so where it does not exist the lookup throws
        // and the catch returns the empty set.
        @JvmStatic
        fun emojiConsistencySet(): Set<*> {
            try {
                val result = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.EMPTY_SET
                // A result that is not a Set fails this cast, and the catch turns that into the
                // empty set as well.
                val set = result as Set<*>
                // Every entry has to be a code point sequence
                for (entry in set) {
                    if (entry !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            } catch (e: Throwable) {
                return Collections.EMPTY_SET
            }
        }

        /** Reads the stream's header, restoring its position when marking is supported, and matches known signatures. */
        @JvmStatic
        fun detectImageType(stream: InputStream): ImageType {
            // The buffer is sized to the detector's longest header, and length is how many bytes
            // were actually read. Every check below first compares against length, because bytes
            // past it are not stream data.
            val detector = ImageTypeDetector.instance.value
            val maxLength = detector.maxHeaderLength
            val header = ByteArray(maxLength)
            // With mark support the stream is rewound even if reading throws, so the caller can
            // decode from the start; without it the header bytes stay consumed.
            val length = if (stream.markSupported()) {
                try {
                    stream.mark(maxLength)
                    StreamReading.read(stream, header, maxLength)
                } finally {
                    stream.reset()
                }
            } else {
                StreamReading.read(stream, header, maxLength)
            }

            var type: ImageType = run detect@{
                // WebP: container at 0, format name at 8, chunk type at 12 and feature flags at 20
                if (length >= 20) {
                    // Once the RIFF container and the WebP name match, the result is settled here:
                    // an unrecognised chunk type yields UNKNOWN without trying any other
                    // signature.
                    if (WebpHeaders.matchesAt(0, header, WebpHeaders.RIFF_BYTES) &&
                        WebpHeaders.matchesAt(8, header, WebpHeaders.WEBP_NAME_BYTES)
                    ) {
                        if (WebpHeaders.matchesAt(12, header, WebpHeaders.SIMPLE_CHUNK)) {
                            return@detect KnownImageTypes.WEBP_SIMPLE
                        }
                        if (WebpHeaders.matchesAt(12, header, WebpHeaders.LOSSLESS_CHUNK)) {
                            return@detect KnownImageTypes.WEBP_LOSSLESS
                        }
                        // Bit 0x02 of the flags byte is checked before 0x10, so a file with both
                        // bits set reports as animated.
                        if (length >= 21 && WebpHeaders.matchesAt(12, header, WebpHeaders.EXTENDED_CHUNK)) {
                            if ((header[20].toInt() and 2) == 2) {
                                return@detect KnownImageTypes.WEBP_ANIMATED
                            }
                            if ((header[20].toInt() and 0x10) == 0x10) {
                                return@detect KnownImageTypes.WEBP_EXTENDED_WITH_ALPHA
                            }
                            return@detect KnownImageTypes.WEBP_EXTENDED
                        }
                        return@detect ImageType.UNKNOWN
                    }
                }

                // Each signature needs enough bytes read to cover it, and the checks run in this
                // order with the first match winning.
                if (length >= 3 && ByteMatching.startsWith(header, ImageSignatures.JPEG_HEADER)) {
                    return@detect KnownImageTypes.JPEG
                }
                if (length >= 8 && ByteMatching.startsWith(header, ImageSignatures.PNG_HEADER)) {
                    return@detect KnownImageTypes.PNG
                }
                if (length >= 6 &&
                    (ByteMatching.startsWith(header, ImageSignatures.GIF87A_HEADER) ||
                        ByteMatching.startsWith(header, ImageSignatures.GIF89A_HEADER))
                ) {
                    return@detect KnownImageTypes.GIF
                }
                if (length >= ImageSignatures.BMP_HEADER.size &&
                    ByteMatching.startsWith(header, ImageSignatures.BMP_HEADER)
                ) {
                    return@detect KnownImageTypes.BMP
                }
                if (length >= ImageSignatures.ICO_HEADER.size &&
                    ByteMatching.startsWith(header, ImageSignatures.ICO_HEADER)
                ) {
                    return@detect KnownImageTypes.ICO
                }

                // The leading box size is read big-endian and has to cover at least the box header
                val isAvif = if (length >= 12) {
                    // Example: leading bytes 00 00 00 1C give a box size of 28, which passes the
                    // minimum of 8.
                    val boxSize = if (header.size < 4) {
                        -1
                    } else {
                        ((header[0].toInt() and 0xff) shl 24) or
                            ((header[1].toInt() and 0xff) shl 16) or
                            ((header[2].toInt() and 0xff) shl 8) or
                            (header[3].toInt() and 0xff)
                    }
                    if (boxSize >= 8 && ByteMatching.hasPatternAt(4, header, ImageSignatures.AVIF_BOX_TYPE)) {
                        ByteMatching.hasPatternAt(8, header, ImageSignatures.AVIF_BRAND)
                    } else {
                        false
                    }
                } else {
                    false
                }
                if (isAvif) {
                    return@detect KnownImageTypes.AVIF
                }

                // HEIF accepts any one of several brands at offset 8, after the box type at offset
                // 4.
                val isHeif = length >= 12 &&
                    header[3] >= 8 &&
                    ByteMatching.hasPatternAt(4, header, ImageSignatures.HEIF_BOX_TYPE) &&
                    ImageSignatures.HEIF_BRANDS.any { ByteMatching.hasPatternAt(8, header, it) }
                if (isHeif) {
                    return@detect KnownImageTypes.HEIF
                }
                if (length >= 4 && ByteMatching.startsWith(header, ImageSignatures.BINARY_XML_HEADER)) {
                    return@detect KnownImageTypes.BINARY_XML
                }
                if (length >= ImageSignatures.DNG_HEADER_LENGTH &&
                    (ByteMatching.startsWith(header, ImageSignatures.DNG_HEADER_LE) ||
                        ByteMatching.startsWith(header, ImageSignatures.DNG_HEADER_BE))
                ) {
                    return@detect KnownImageTypes.DNG
                }
                ImageType.UNKNOWN
            }

            // Binary XML is detected like any other type but reported as UNKNOWN unless the
            // detector enables it.
            if (type == KnownImageTypes.BINARY_XML && !detector.binaryXmlEnabled) {
                type = ImageType.UNKNOWN
            }
            return type
        }

        // Decodes the first audio track of input and writes the span from offsetMs to offsetMs
        // plus durationMs into target as 16-bit PCM WAV, replacing its contents. The result tells
        // whether the decoder reached end of stream and whether any sample exceeded 8 in absolute
        // value.
        @JvmStatic
        @Throws(IOException::class)
        fun extractAudioToWav(input: File, target: File, offsetMs: Int, durationMs: Int): WaveformResult {
            require(offsetMs >= 0)
            // Offsets must not be negative, and durations run from 1 ms up to 120,000 ms; anything
            // else throws IllegalArgumentException.
            require(durationMs in 1..120000)

            var codec: MediaCodec? = null
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(input.path)
                // Picks the first track whose MIME type starts with audio/. first throws
                // NoSuchElementException when there is none, and the finally block still releases
                // the extractor.
                val trackIndex = (0 until extractor.trackCount).first { idx ->
                    extractor.getTrackFormat(idx).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }

                extractor.selectTrack(trackIndex)
                val format = extractor.getTrackFormat(trackIndex)
                val startUs = offsetMs.toLong() * 1000L
                val endUs = startUs + durationMs.toLong() * 1000L

                // Seeking lands on the sync sample at or before the start, so early output can
                // begin before startUs; the frame trimming below drops that lead-in.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                codec.configure(format, null, null, 0)
                codec.start()

                // These come from the track format but are replaced if the decoder reports a
                // different output format.
                var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val raf = RandomAccessFile(target, "rw")

                val buf = MediaCodec.BufferInfo()
                var endOfInput = false
                var endOfOutput = false
                var audible = false

                raf.use {
                    // Room for the 44-byte WAV header, written once the PCM data is complete
                    raf.setLength(0L)
                    raf.seek(44L)

                    while (!endOfOutput) {
                        if (!endOfInput) {
                            // Feeding and draining alternate with 10 ms timeouts, so neither side
                            // blocks the other.
                            val inputIndex = codec.dequeueInputBuffer(10000L)
                            if (inputIndex >= 0) {
                                val pts = extractor.sampleTime
                                // A negative sample time means the extractor has run out of
                                // samples. The size becomes -1, which marks end of input, and an
                                // empty buffer flagged end of stream is queued.
                                val sampleSize = if (pts >= 0L) {
                                    codec.getInputBuffer(inputIndex)!!.let { extractor.readSampleData(it, 0) }
                                } else {
                                    -1
                                }
                                endOfInput = sampleSize < 0
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    maxOf(sampleSize, 0),
                                    maxOf(pts, 0L),
                                    if (endOfInput) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                                )
                                if (!endOfInput) {
                                    extractor.advance()
                                }
                            }
                        }

                        // Any other negative index, such as a timeout, just loops back to feed
                        // more input.
                        val outIndex = codec.dequeueOutputBuffer(buf, 10000L)
                        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            val outFormat = codec.outputFormat
                            sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                // All the byte arithmetic below assumes 2 bytes per sample.
                                require(outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_16BIT)
                            }
                        }

                        if (outIndex >= 0) {
                            // A frame holds one 2-byte sample per channel: a 4096-byte stereo
                            // buffer holds 4096 / (2 * 2) = 1024 frames.
                            val frames = buf.size / (channelCount * 2)
                            val presentationUs = buf.presentationTimeUs
                            // Both bounds turn microseconds past this buffer's start into frames,
                            // rounding up and clamping to the buffer. Example at 44100 Hz with
                            // startUs 1,000,000 and the buffer at 980,000: 20,000 µs times 44100
                            // is 882,000,000, and dividing by 1,000,000 gives frame 882. A buffer
                            // that starts after startUs gets frame 0.
                            val startFrame = ((max(0L, startUs - presentationUs) * sampleRate + 999999L) / 1000000L)
                                .coerceAtMost(frames.toLong())
                                .toInt()
                            val endFrame = ((max(0L, endUs - presentationUs) * sampleRate + 999999L) / 1000000L)
                                .coerceAtMost(frames.toLong())
                                .toInt()

                            if (endFrame > startFrame) {
                                val data = codec.getOutputBuffer(outIndex)!!.apply {
                                    // Skips the decoder's offset plus the frames before the range,
                                    // then copies only the frames inside it.
                                    position(buf.offset + startFrame * channelCount * 2)
                                }
                                val chunk = ByteArray((endFrame - startFrame) * channelCount * 2)
                                data.get(chunk)
                                raf.write(chunk)

                                // The scan stops at the first sample above the threshold and is
                                // skipped for all later chunks once one was found.
                                if (!audible) {
                                    val shorts = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                    while (!audible && shorts.hasRemaining()) {
                                        audible = kotlin.math.abs(shorts.get().toInt()) > 8
                                    }
                                }
                            }

                            // The buffer is released after its data was copied and before the next
                            // dequeue, so the decoder can reuse it.
                            endOfOutput = (buf.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            codec.releaseOutputBuffer(outIndex, false)
                            // Keeps going while the stream has not ended and this buffer held no
                            // frames or ends before endUs. Example: 1024 frames at 44100 Hz
                            // starting at 980,000 µs end near 1,003,219 µs. Otherwise the loop
                            // stops, so nothing past the range is decoded.
                            if (!endOfOutput && (frames <= 0 || presentationUs + frames.toLong() * 1000000L / sampleRate < endUs)) {
                                continue
                            }
                            break
                        }
                    }

                    // The data size counts everything written after the reserved header, and the
                    // RIFF size adds the other 36 header bytes.
                    val dataSize = (raf.length() - 44).toInt()
                    ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                        put("RIFF".toByteArray())
                        putInt(dataSize + 36)
                        put("WAVEfmt ".toByteArray())
                        // This is a PCM fmt chunk: 16 bytes long, format 1, then byte rate and
                        // block align for 16-bit samples. For example, 44100 Hz stereo gives
                        // 176,400 bytes per second and 4 bytes per frame.
                        putInt(16)
                        putShort(1.toShort())
                        putShort(channelCount.toShort())
                        putInt(sampleRate)
                        putInt(sampleRate * channelCount * 2)
                        putShort((channelCount * 2).toShort())
                        putShort(16.toShort())
                        put("data".toByteArray())
                        putInt(dataSize)
                    }.also { header ->
                        raf.seek(0L)
                        raf.write(header.array())
                    }
                }
                // endOfOutput is false when the loop stopped at endUs rather than at the end of
                // the stream.
                return WaveformResult(endOfOutput, audible)
            } finally {
                // Nested finally blocks release the extractor even if releasing the codec throws.
                try {
                    codec?.release()
                } finally {
                    extractor.release()
                }
            }
        }

        // Accepts HTTP/1.0, HTTP/1.1 and ICY lines, each followed by a three-character code and an
        // optional message after a space; anything else throws ProtocolException. Example:
        // HTTP/1.1 404 Not Found gives HTTP_1_1, 404 and Not Found, while ICY 200 OK gives
        // HTTP_1_0, 200 and OK.
        @JvmStatic
        fun parseStatusLine(statusLine: String): HttpStatusLine {
            val protocol = when {
                statusLine.startsWith("HTTP/1.") -> {
                    // The version digit sits at index 7, and a space must follow it at index 8.
                    if (statusLine.length < 9 || statusLine[8] != ' ') {
                        throw ProtocolException("Unexpected status line: $statusLine")
                    }
                    when (statusLine[7]) {
                        '0' -> HttpProtocol.HTTP_1_0
                        '1' -> HttpProtocol.HTTP_1_1
                        else -> throw ProtocolException("Unexpected status line: $statusLine")
                    }
                }
                statusLine.startsWith("ICY ") -> HttpProtocol.HTTP_1_0
                else -> throw ProtocolException("Unexpected status line: $statusLine")
            }

            // The code starts after ICY and its space, or after the nine characters of HTTP/1.x
            // and a space.
            val offset = if (protocol == HttpProtocol.HTTP_1_0 && statusLine.startsWith("ICY ")) 4 else 9
            if (statusLine.length < offset + 3) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            val status = try {
                statusLine.substring(offset, offset + 3).toInt()
            } catch (_: NumberFormatException) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            // A line that ends right after the code, like HTTP/1.1 200, gets an empty message;
            // otherwise a space must separate code and message.
            val message = if (statusLine.length <= offset + 3) {
                ""
            } else {
                if (statusLine[offset + 3] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                statusLine.substring(offset + 4)
            }

            return HttpStatusLine(protocol, status, message)
        }

        // Reads the window reflectively from the anchor's root view when the root matches the
        // expected class and the field lookup is available. Any other root gives null.
        @JvmStatic
        fun findWindow(anchor: View): Window? {
            val root = anchor.rootView
            val windowClass = E_2.a.value
            if (windowClass != null && windowClass.isInstance(root)) {
                val windowField = E_2.b_2.value
                if (windowField != null) {
                    return windowField.get(root) as Window
                }
            }
            return null
        }

        // Converts the x and y entries from dips to pixels, rounding each to the nearest whole
        // pixel, and passes the boolean at index 2 through unchanged.
        @JvmStatic
        fun <T> handleScrollTo(viewManager: ScrollCommandTarget<T>, scrollView: T, args: ReadableArray) {
            viewManager.scrollTo(
                scrollView,
                ScrollToArgs(
                    Math.round(PixelConversions.dipToPixels(args.getDouble(0).toFloat())),
                    Math.round(PixelConversions.dipToPixels(args.getDouble(1).toFloat())),
                    args.getBoolean(2)
                )
            )
        }
    }
}
