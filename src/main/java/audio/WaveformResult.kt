package audio

/**
 * What a waveform extraction found: [last] when the stream ended inside the window, [hasSignal]
 * when any sample in it is audible.
 */
data class WaveformResult(val last: Boolean, val hasSignal: Boolean)
