/*
 * Drives VoiceNotesModule through a Robolectric MainActivity, with media shadows standing in for
 * the device, and reads each outcome from a TestPromise and the module's status string. record
 * gives a duration to the file named by the module's private output field before finish, so later
 * steps can play that note. Only prepareWave is awaited; the other methods' promises are read
 * right after the call.
 */
package net.dordevio.avestodo

import android.content.Context
import android.media.AudioManager
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper

import com.facebook.react.bridge.JavaOnlyArray

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceNotesModuleTest {
    /**
     * setup() takes the activity through create, start and resume, so each test begins with it
     * resumed.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val notes = activity.modules.getValue("VoiceNotes") as VoiceNotesModule

    private fun call(action: (TestPromise) -> Unit) = TestPromise().also(action)

    private fun status() = call(notes::status).value

    /**
     * Notes of each scope lie here as id.m4a; play, prepareWave and prune all look here.
     */
    private fun folder(scope: String) = File(activity.noBackupFilesDir, "voice-notes/$scope")

    /** Records a note whose file the device reports as [durationMs] long, and returns its id. */
    private fun record(durationMs: Int): String {
        assertNull(call { notes.start("local", it) }.rejectedWith)
        assertEquals("recording", status())
        // The device writes the file that the module names: here, only its duration is known.
        val file = VoiceNotesModule::class.java.getDeclaredField("output")
            .apply { isAccessible = true }.get(notes) as File
        // finish reports this value as durationMs, a Double, so 1500 comes back as 1500.0.
        ShadowMediaMetadataRetriever.addMetadata(
            file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString()
        )
        val result = call(notes::finish).map()
        assertEquals(file.nameWithoutExtension, result["id"])
        assertEquals(durationMs.toDouble(), result["durationMs"])
        return file.nameWithoutExtension
    }

    @Test
    fun recordingFinishesWithItsIdAndDuration() {
        record(1500)
        assertEquals("idle", status())
        assertEquals("record", call(notes::finish).rejectedWith)
    }

    @Test
    fun aSecondStartLeavesTheRecordingInProgress() {
        call { notes.start("local", it) }
        assertEquals("record", call { notes.start("local", it) }.rejectedWith)
        assertEquals("recording", status())
    }

    @Test
    fun aPauseEndsTheRecordingAndOneWithNoDurationFails() {
        call { notes.start("en", it) }
        // Pausing the activity ends the recording; its file has no duration, so status turns
        // failed and finish is refused.
        controller.pause()
        assertEquals("failed", status())
        assertEquals("record", call(notes::finish).rejectedWith)

        assertEquals("record", call { notes.start("en", it) }.rejectedWith)
        controller.resume()
        // After resume, a scope that climbs out of its folder is refused; by now status reads idle
        // again.
        assertEquals("record", call { notes.start("../en", it) }.rejectedWith)
        assertEquals("idle", status())
    }

    @Test
    fun playStopsOnCompletionOrFocusLossAndFailsOnAPlayerError() {
        val id = record(1000)
        // The shadow player reports a 1000 ms file and prepares at once, so 2 s of main-looper
        // time passes its end.
        val media = ShadowMediaPlayer.MediaInfo(1000, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(folder("local"), "$id.m4a").path), media)
        val mainLooper = shadowOf(Looper.getMainLooper())

        assertNull(call { notes.play("local", id, it) }.rejectedWith)
        assertEquals("playing", status())
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertEquals("idle", status())

        call { notes.play("local", id, it) }
        val audio = activity.application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A transient focus loss, sent through the module's registered listener, stops playback
        // and leaves status idle.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals("idle", status())

        // The same MediaInfo now raises an error with what 1 and extra 0 at 100 ms into the next
        // play.
        media.scheduleErrorAtOffset(100, 1, 0)
        call { notes.play("local", id, it) }
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertEquals("failed", status())

        assertEquals("play", call { notes.play("local", id.uppercase(), it) }.rejectedWith)
    }

    /** A note whose audio track is [samples] of 16-bit mono PCM at 8000 Hz, passed through the decoder. */
    private fun noteOf(samples: ShortArray): String {
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // Two bytes per sample, little-endian as WAV stores them: 1600 samples fill 3200 bytes.
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { pcm.putShort(it) }
        val mime = MediaFormat.MIMETYPE_AUDIO_AAC
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(File(folder("local"), "$id.m4a").path),
            MediaFormat.createAudioFormat(mime, 8000, 1),
            pcm.array()
        )
        // The decoder copies input to output unchanged, so the module reads back exactly these
        // samples; 8192 bytes is each buffer's size.
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        return id
    }

    private fun wave(id: String, offsetMs: Int, durationMs: Int) =
        call { notes.prepareWave("local", id, offsetMs, durationMs, it) }.await()

    @Test
    fun prepareWaveWritesTheWindowAsWav() {
        // 100 ms of silence, then 100 ms of a square tone.
        val samples = ShortArray(1600) { if (it < 800) 0 else if (it % 8 < 4) 3000 else -3000 }
        val id = noteOf(samples)

        // At 8000 Hz, 120 ms is sample 960 and 50 ms is 400 frames, all inside the tone; the
        // window ends at 170 ms, before the 200 ms end, so last is false.
        val tone = wave(id, 120, 50).map()
        assertEquals(mapOf("path" to File(activity.cacheDir, "avestodo-transcription.wav").path, "last" to false, "hasSignal" to true), tone)
        val bytes = File(tone["path"] as String).readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val frames = 400
        // The RIFF size counts all but the first 8 of the 44 header bytes: 36 + 800 = 836; the
        // byte rate is 8000 × 2 bytes = 16000.
        assertEquals(36 + frames * 2, header.getInt(4))
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(8000, header.getInt(24))
        assertEquals(16000, header.getInt(28))
        assertEquals(frames * 2, header.getInt(40))
        assertEquals(44 + frames * 2, bytes.size)
        val data = header.position(44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertTrue((0 until frames).all { data.get(it) == samples[960 + it] })

        // 20 to 70 ms lies in the silent first 100 ms, so hasSignal is false.
        assertEquals(false, wave(id, 20, 50).map()["hasSignal"])
        // 150 + 100 = 250 ms runs past the 200 ms note, so this window is last.
        assertEquals(true, wave(id, 150, 100).map()["last"])

        // A zero-length window is refused with code decode, and the WAV file from the earlier
        // calls is deleted.
        assertEquals("decode", wave(id, 0, 0).rejectedWith)
        assertFalse(File(tone["path"] as String).exists())
    }

    @Test
    fun pruneDeletesOnlyTheUnkeptNotesOfItsScope() {
        val local = folder("local").apply { mkdirs() }
        val files = listOf("kept.m4a", "gone.m4a", "notes.txt").map { File(local, it).apply { createNewFile() } }
        val other = File(folder("ru").apply { mkdirs() }, "gone.m4a").apply { createNewFile() }

        // Only local's .m4a files missing from the kept ids go: kept.m4a and notes.txt stay, and
        // ru's gone.m4a is untouched.
        assertNull(call { notes.prune("local", JavaOnlyArray("kept"), it) }.rejectedWith)
        assertEquals(listOf(true, false, true), files.map { it.exists() })
        assertTrue(other.exists())
        assertEquals("storage", call { notes.prune("/", JavaOnlyArray(), it) }.rejectedWith)
    }
}
