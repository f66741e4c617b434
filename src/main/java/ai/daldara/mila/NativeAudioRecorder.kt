package ai.daldara.mila

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

import java.io.ByteArrayOutputStream

/**
 * Native audio recorder based on AudioRecord
 *
 * Captures 16 kHz mono 16-bit PCM and returns it wrapped as WAV. Only one recording can be
 * active at a time.
 */
class NativeAudioRecorder(private val context: Context) {
    private var audioRecord: AudioRecord? = null
    @Volatile private var isRecording = false
    private var recordingThread: Thread? = null
    private var audioData: ByteArrayOutputStream? = null

    // Cache audioManager to avoid repeated getSystemService() calls
    private val audioManager: AudioManager by lazy {
        // Lazy, so no system service is fetched until the first recording.
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Audio recording parameters
    private val sampleRate = 16000  // 16kHz for speech
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Start recording audio
     * @return true if recording started successfully
     */
    fun startRecording(): Boolean {
        // A second start leaves the running recording untouched and reports false.
        if (isRecording) {
            Log.w("Mila", "[NativeRecorder] ⚠️ Already recording")
            return false
        }

        try {
            Log.d("Mila", "[NativeRecorder] 🎙️ Starting native recording...")

            // Request exclusive audio focus to prevent interruptions
            val result = audioManager.requestAudioFocus(
                null, // No listener needed for recording
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            )

            // Denied focus is only logged; recording proceeds anyway.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.w("Mila", "[NativeRecorder] ⚠️ Audio focus not granted: $result")
            } else {
                Log.d("Mila", "[NativeRecorder] ✅ Audio focus granted")
            }

            // Calculate buffer size
            val bufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat
            )

            // getMinBufferSize reports failure as negative codes instead of throwing.
            if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.e("Mila", "[NativeRecorder] ❌ Invalid buffer size")
                audioManager.abandonAudioFocus(null)
                return false
            }

            // Initialize AudioRecord
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize * 2
            )

            // The constructor does not throw on unsupported settings; it leaves the state
            // uninitialized. The native handle and audio focus are released before giving up.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e("Mila", "[NativeRecorder] ❌ AudioRecord not initialized")
                audioRecord?.release()
                audioRecord = null
                audioManager.abandonAudioFocus(null)
                return false
            }

            // Start recording
            audioData = ByteArrayOutputStream()
            audioRecord?.startRecording()
            isRecording = true

            // Start recording thread
            recordingThread = Thread {
                // Each read takes bufferSize bytes, half of the bufferSize * 2 given to
                // AudioRecord. For example, a 1280-byte minimum means 2560 bytes internally and
                // 640 samples (40 ms at 16 kHz) per read.
                val buffer = ByteArray(bufferSize)
                Log.d("Mila", "[NativeRecorder] 🔴 Recording started")

                while (isRecording) {
                    // Negative error codes from read are skipped and never written.
                    val readSize = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                    if (readSize > 0) {
                        audioData?.write(buffer, 0, readSize)
                    }
                }

                Log.d("Mila", "[NativeRecorder] ⏹️ Recording thread stopped")
            }

            recordingThread?.start()

            Log.d("Mila", "[NativeRecorder] ✅ Native recording started")
            return true

        } catch (e: Exception) {
            Log.e("Mila", "[NativeRecorder] ❌ Failed to start recording: $e")
            cleanup()
            audioManager.abandonAudioFocus(null)
            return false
        }
    }

    /**
     * Stop recording and return audio data
     * @return ByteArray of audio data in WAV format, or null if failed
     */
    fun stopRecording(): ByteArray? {
        if (!isRecording) {
            Log.w("Mila", "[NativeRecorder] ⚠️ Not recording")
            return null
        }

        try {
            Log.d("Mila", "[NativeRecorder] 🛑 Stopping native recording...")

            // Stop recording
            isRecording = false
            // Clearing the flag ends the loop. The join waits at most 1 s for the last buffer
            // before AudioRecord is stopped.
            recordingThread?.join(1000)

            // Stop AudioRecord
            audioRecord?.stop()

            // Get audio data
            val rawAudioData = audioData?.toByteArray()
            // cleanup nulls audioData, so the bytes must be copied out before this call.
            cleanup()

            // Release audio focus
            Log.d("Mila", "[NativeRecorder] 🔇 Releasing audio focus...")
            audioManager.abandonAudioFocus(null)
            Log.d("Mila", "[NativeRecorder] ✅ Audio focus released")

            // MainActivity reports a null result as RECORDING_FAILED.
            if (rawAudioData == null || rawAudioData.isEmpty()) {
                Log.w("Mila", "[NativeRecorder] ⚠️ No audio data recorded")
                return null
            }

            // Convert to WAV format
            val wavData = pcmToWav(rawAudioData)

            Log.d("Mila", "[NativeRecorder] ✅ Recording stopped: ${wavData.size} bytes")
            return wavData

        } catch (e: Exception) {
            Log.e("Mila", "[NativeRecorder] ❌ Failed to stop recording: $e")
            cleanup()
            // Still release audio focus even on error
            audioManager.abandonAudioFocus(null)
            return null
        }
    }

    /**
     * Cancel recording and discard audio data
     */
    fun cancelRecording() {
        // A no-op when idle, so focus is not abandoned in that case.
        if (!isRecording) return

        Log.d("Mila", "[NativeRecorder] 🚫 Cancelling recording...")
        isRecording = false
        recordingThread?.join(1000)
        cleanup()
        // Release audio focus so other apps can use it
        audioManager.abandonAudioFocus(null)
        Log.d("Mila", "[NativeRecorder] ✅ Recording cancelled")
    }

    /**
     * Check if currently recording
     */
    fun isRecording(): Boolean = isRecording

    /**
     * Does not touch isRecording or audio focus; callers handle both. Release errors are swallowed
     * so the fields are always nulled.
     */
    private fun cleanup() {
        try {
            audioRecord?.release()
        } catch (e: Exception) {
            // Ignore errors during cleanup
        }
        audioRecord = null
        recordingThread = null
        audioData = null
    }

    /**
     * Convert raw PCM data to WAV format
     */
    private fun pcmToWav(pcmData: ByteArray): ByteArray {
        // These must match the AudioRecord settings (mono, 16-bit), or the header misdescribes the
        // samples.
        val channels = 1
        val bitsPerSample = 16
        // 16000 × 1 × 16 / 8 = 32000 bytes per second; blockAlign = 2 bytes per frame.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = pcmData.size
        // RIFF size excludes the 8 bytes of "RIFF" and the size field itself: 44 − 8 = 36 plus
        // data. One second of audio (32000 bytes) gives 32036, in a 32044-byte file.
        val fileSize = dataSize + 36

        // Fixed 44-byte canonical header followed by the raw samples.
        val wavData = ByteArray(44 + dataSize)
        var offset = 0

        // RIFF header
        wavData[offset++] = 'R'.code.toByte()
        wavData[offset++] = 'I'.code.toByte()
        wavData[offset++] = 'F'.code.toByte()
        wavData[offset++] = 'F'.code.toByte()

        // File size
        wavData[offset++] = (fileSize and 0xFF).toByte()
        // All multi-byte header fields are little-endian, lowest byte first.
        wavData[offset++] = ((fileSize shr 8) and 0xFF).toByte()
        wavData[offset++] = ((fileSize shr 16) and 0xFF).toByte()
        wavData[offset++] = ((fileSize shr 24) and 0xFF).toByte()

        // WAVE header
        wavData[offset++] = 'W'.code.toByte()
        wavData[offset++] = 'A'.code.toByte()
        wavData[offset++] = 'V'.code.toByte()
        wavData[offset++] = 'E'.code.toByte()

        // fmt chunk
        wavData[offset++] = 'f'.code.toByte()
        wavData[offset++] = 'm'.code.toByte()
        wavData[offset++] = 't'.code.toByte()
        wavData[offset++] = ' '.code.toByte()

        // fmt chunk size
        wavData[offset++] = 16
        wavData[offset++] = 0
        wavData[offset++] = 0
        wavData[offset++] = 0

        // Audio format (1 = PCM)
        wavData[offset++] = 1
        wavData[offset++] = 0

        // Number of channels
        wavData[offset++] = channels.toByte()
        wavData[offset++] = 0

        // Sample rate
        wavData[offset++] = (sampleRate and 0xFF).toByte()
        wavData[offset++] = ((sampleRate shr 8) and 0xFF).toByte()
        wavData[offset++] = ((sampleRate shr 16) and 0xFF).toByte()
        wavData[offset++] = ((sampleRate shr 24) and 0xFF).toByte()

        // Byte rate
        wavData[offset++] = (byteRate and 0xFF).toByte()
        wavData[offset++] = ((byteRate shr 8) and 0xFF).toByte()
        wavData[offset++] = ((byteRate shr 16) and 0xFF).toByte()
        wavData[offset++] = ((byteRate shr 24) and 0xFF).toByte()

        // Block align
        wavData[offset++] = blockAlign.toByte()
        wavData[offset++] = 0

        // Bits per sample
        wavData[offset++] = bitsPerSample.toByte()
        wavData[offset++] = 0

        // data chunk
        wavData[offset++] = 'd'.code.toByte()
        wavData[offset++] = 'a'.code.toByte()
        wavData[offset++] = 't'.code.toByte()
        wavData[offset++] = 'a'.code.toByte()

        // Data size
        wavData[offset++] = (dataSize and 0xFF).toByte()
        wavData[offset++] = ((dataSize shr 8) and 0xFF).toByte()
        wavData[offset++] = ((dataSize shr 16) and 0xFF).toByte()
        wavData[offset++] = ((dataSize shr 24) and 0xFF).toByte()

        // Copy PCM data
        System.arraycopy(pcmData, 0, wavData, offset, dataSize)

        return wavData
    }

    /**
     * Release resources
     */
    fun dispose() {
        // Stops an active recording first so its thread ends and focus is abandoned, then releases
        // whatever remains.
        if (isRecording) {
            cancelRecording()
        }
        cleanup()
    }
}
