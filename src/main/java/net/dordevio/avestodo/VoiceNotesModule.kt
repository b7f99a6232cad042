/*
 * Records voice notes into per-scope folders, plays them back and decodes slices into one shared
 * cache WAV for JavaScript. The recorder, player, pending result and failure flag are read and
 * written only while holding the module's monitor, and media callbacks take that same lock and
 * compare identity so stale instances are ignored. A finished take is parked in finished until
 * finish hands it over. Decoding runs on a single-thread executor, so decode, clear and the final
 * delete happen one at a time on the shared file.
 */
package net.dordevio.avestodo

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

import app.util.AppUtils.Companion.extractAudioToWav

class VoiceNotesModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), LifecycleEventListener {

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Any negative focus change is a loss of focus, so playback stops.
    private val focus = AudioManager.OnAudioFocusChangeListener { changed ->
        if (changed < 0) synchronized(this) { stopPlayer() }
    }
    /**
     * A single thread keeps decode and clear jobs in submission order, so they never overlap on
     * the waveform file.
     */
    private val decodeWorker = Executors.newSingleThreadExecutor()
    /**
     * Deleted at construction, so no leftover file sits at the path before a decode writes it.
     */
    private val waveform = File(context.cacheDir, "avestodo-transcription.wav").apply { delete() }
    /**
     * Non-null only while recording; output is set together with it and names the file being
     * written.
     */
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    /**
     * The last successful take's map, held until finish, reset or a later start clears it.
     */
    private var finished: WritableMap? = null
    private var player: MediaPlayer? = null
    private var failed = false

    init {
        // Registering means backgrounding or destroying the host finalizes a recording and stops
        // playback.
        context.addLifecycleEventListener(this)
    }

    override fun getName() = "VoiceNotes"

    override fun onHostResume() {
    }

    /**
     * A recording interrupted here is still finalized into finished, so a later finish call can
     * claim it.
     */
    override fun onHostPause() {
        synchronized(this) {
            stopPlayer()
            finishRecording()
        }
    }

    override fun onHostDestroy() = onHostPause()

    /**
     * Queuing the delete before shutdown makes it run after any pending decodes, since shutdown
     * still runs tasks already submitted.
     */
    override fun invalidate() {
        context.removeLifecycleEventListener(this)
        onHostPause()
        decodeWorker.execute { waveform.delete() }
        decodeWorker.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun start(scope: String, promise: Promise) =
        synchronized(this) {
            // Refused before the try, so the catch never undoes the recording in progress.
            if (recorder != null) return@synchronized promise.reject("record", "Recording unavailable")
            try {
                // Not being resumed throws into the catch, which rejects without touching state.
                check(context.lifecycleState == LifecycleState.RESUMED)
                stopPlayer()
                // Once past the checks, an unclaimed earlier result is dropped, so a start that
                // fails after this point leaves status at idle.
                finished = null
                failed = false
                val directory = folder(scope)
                check(directory.isDirectory || directory.mkdirs())
                // A random UUID name produces the canonical id form that play and prepareWave
                // later accept.
                output = File(directory, "${UUID.randomUUID()}.m4a")
                MediaRecorder().apply {
                    // Assigned before configuring, so the catch can release a half-set-up
                    // recorder.
                    recorder = this
                    setOnErrorListener { errored, _, _ ->
                        synchronized(this@VoiceNotesModule) {
                            if (recorder === errored) finishRecording()
                        }
                    }
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioSamplingRate(44_100)
                    setAudioEncodingBitRate(64_000)
                    setOutputFile(output!!.path)
                    prepare()
                    start()
                }
                promise.resolve(null)
            } catch (_: Exception) {
                recorder?.release()
                recorder = null
                // Removes whatever partial file the failed setup left.
                output?.delete()
                output = null
                promise.reject("record", "Recording unavailable")
            }
        }

    @ReactMethod
    fun finish(promise: Promise) =
        synchronized(this) {
            // The result may come from this stop or from an earlier pause or error that already
            // finalized the take; rejects when nothing succeeded.
            finishRecording()
            val result = finished
            finished = null
            failed = false
            if (result != null) promise.resolve(result)
            else promise.reject("record", "Recording unavailable")
        }

    @ReactMethod
    fun reset(promise: Promise) =
        synchronized(this) {
            // Finalizes any recording, then discards its result; the finished file stays on disk
            // until prune removes it.
            onHostPause()
            finished = null
            failed = false
            promise.resolve(null)
        }

    @ReactMethod
    fun play(scope: String, id: String, promise: Promise) =
        synchronized(this) {
            try {
                check(recorder == null && context.lifecycleState == LifecycleState.RESUMED)
                // Only canonical lowercase UUID text survives the round trip, so "../x" fails to
                // parse and an uppercase id is rejected because toString lowercases it.
                require(UUID.fromString(id).toString() == id)
                stopPlayer()
                val created = MediaPlayer().apply {
                    // Assigned early, so the catch's stopPlayer releases a player that failed
                    // during setup.
                    player = this
                    setAudioStreamType(AudioManager.STREAM_MUSIC)
                    setDataSource(File(folder(scope), "$id.m4a").path)
                    setOnCompletionListener { completed ->
                        synchronized(this@VoiceNotesModule) {
                            if (player === completed) stopPlayer()
                        }
                    }
                    setOnErrorListener { errored, _, _ ->
                        synchronized(this@VoiceNotesModule) {
                            if (player === errored) { stopPlayer(); failed = true }
                        }
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // fire the completion listener.
                        true
                    }
                    prepare()
                }
                // Focus is requested only after prepare succeeds; a refusal throws, and stopPlayer
                // in the catch releases the player and abandons focus.
                check(audio.requestAudioFocus(focus,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                failed = false
                created.start()
                promise.resolve(null)
            } catch (_: Exception) {
                stopPlayer()
                promise.reject("play", "Playback unavailable")
            }
        }

    @ReactMethod
    @Synchronized
    fun status(promise: Promise) {
        // Order decides the answer: after a playback error, an unclaimed take still reports ready
        // rather than failed.
        promise.resolve(
            when {
                recorder != null -> "recording"
                player != null -> "playing"
                finished != null -> "ready"
                failed -> "failed"
                else -> "idle"
            },
        )
    }

    @ReactMethod
    fun prepareWave(scope: String, id: String, offsetMs: Int, durationMs: Int, promise: Promise) {
        decodeWorker.execute {
            prepareWaveTask(id, this, scope, offsetMs, durationMs, promise)
        }
    }

    @ReactMethod
    fun clearWave(promise: Promise) {
        decodeWorker.execute {
            clearWaveTask(this)
            promise.resolve(null)
        }
    }

    @ReactMethod
    @Synchronized
    fun prune(scope: String, keep: ReadableArray, promise: Promise) {
        try {
            // Entries are matched against file names without extension, so non-string entries
            // never match.
            val kept = keep.toArrayList().toHashSet()
            // Deletes every recording in the scope that is neither kept nor being written.
            for (file in folder(scope).listFiles().orEmpty()) {
                // The active output is skipped. A name without a dot yields an empty extension and
                // is kept. The first failed delete rejects and skips the remaining files.
                if (file != output && file.name.substringAfterLast('.', "") == "m4a" &&
                    file.nameWithoutExtension !in kept) check(file.delete())
            }
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("storage", "Cleanup unavailable")
        }
    }

    private companion object {
        @JvmStatic
        fun prepareWaveTask(id: String, module: VoiceNotesModule, scope: String, offsetMs: Int, durationMs: Int, promise: Promise) {
            try {
                require(UUID.fromString(id).toString() == id)
                val source = File(module.folder(scope), "$id.m4a")
                val decoded = extractAudioToWav(source, module.waveform, offsetMs, durationMs)
                promise.resolve(Arguments.createMap().apply {
                    putString("path", module.waveform.path)
                    putBoolean("last", decoded.last)
                    putBoolean("hasSignal", decoded.hasSignal)
                })
            } catch (_: Exception) {
                module.waveform.delete()
                promise.reject("decode", "Cannot read recording")
            }
        }

        @JvmStatic
        fun clearWaveTask(module: VoiceNotesModule) = module.waveform.delete()
        
    }

    private fun stopPlayer() {
        // Does nothing without a player, so repeated calls are harmless; focus is abandoned only
        // when a player was actually released.
        val active = player ?: return
        player = null
        active.release()
        audio.abandonAudioFocus(focus)
    }

    private fun finishRecording() {
        // The recorder is cleared before stop, so even a failed stop leaves the module idle. A
        // stop right after start typically throws, which deletes the file, sets failed, and makes
        // finish reject.
        val active = recorder ?: return
        val file = checkNotNull(output)
        recorder = null
        try {
            active.stop()
            val retriever = MediaMetadataRetriever()
            val duration = try {
                retriever.setDataSource(file.path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                retriever.release()
            }
            // Missing or zero duration metadata counts as a failed take.
            require(duration != null && duration > 0)
            finished = Arguments.createMap().apply {
                putString("id", file.nameWithoutExtension)
                putDouble("durationMs", duration.toDouble())
            }
        } catch (_: Exception) {
            file.delete()
            failed = true
        } finally {
            // Clearing output here lets prune delete this file on a later call.
            active.release()
            output = null
        }
    }

    private fun folder(scope: String): File {
        // Any other scope throws IllegalArgumentException, which each caller's catch turns into a
        // rejection.
        require(scope in setOf("local", "en", "ru"))
        return File(
            context.noBackupFilesDir,
            "voice-notes/" + scope,
        )
    }

}
