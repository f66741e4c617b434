package ai.daldara.mila

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

/**
 * NativeTTS - TTS service using Android's built-in Text-to-Speech
 */
class NativeTTS(private val context: Context) {

    private var tts: TextToSpeech? = null
    private var isInitialized = false
    private var speaking = false
    private var onUtteranceCompleted: (() -> Unit)? = null
    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Initialize Android TTS
     * @param onReady Callback when TTS is ready
     */
    fun initialize(onReady: (Boolean) -> Unit) {
        Log.d(TAG, "[NativeTTS] 🔧 Initializing...")

        // Initialization is asynchronous; isInitialized stays false, and speak() completes
        // immediately, until this callback reports SUCCESS.
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                isInitialized = true

                // Set up utterance progress listener
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        Log.d(TAG, "[NativeTTS] 🎤 TTS started: $utteranceId")
                    }

                    override fun onDone(utteranceId: String?) {
                        Log.d(TAG, "[NativeTTS] ✅ TTS completed: $utteranceId")
                        speaking = false

                        // IMPORTANT: Release audio focus so music can resume
                        releaseAudioFocus()

                        // Clear, then invoke, so one utterance triggers its callback at most once
                        // and a callback that speaks again keeps the next utterance's callback.
                        val completed = onUtteranceCompleted
                        onUtteranceCompleted = null
                        completed?.invoke()
                    }

                    override fun onError(utteranceId: String?) {
                        Log.e(TAG, "[NativeTTS] ❌ TTS error: $utteranceId")
                        speaking = false

                        // IMPORTANT: Release audio focus on error too
                        releaseAudioFocus()

                        val completed = onUtteranceCompleted
                        onUtteranceCompleted = null
                        completed?.invoke()
                    }
                })

                // Set up audio attributes to prioritize TTS
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                tts?.setAudioAttributes(audioAttributes)

                Log.d(TAG, "[NativeTTS] ✅ Initialized successfully")
                onReady(true)
            } else {
                Log.e(TAG, "[NativeTTS] ❌ Initialization failed: $status")
                isInitialized = false
                onReady(false)
            }
        }
    }

    /**
     * Speak text using Android TTS
     * @param text Text to speak
     * @param language Language code (optional)
     * @param onComplete Callback when speech completes
     */
    fun speak(text: String, language: String?, onComplete: () -> Unit) {
        // Completing at once keeps callers from waiting forever when speak runs before the async
        // init callback or after dispose().
        if (!isInitialized || tts == null) {
            Log.w(TAG, "[NativeTTS] ⚠️ Not initialized")
            onComplete()
            return
        }

        if (speaking) {
            Log.w(TAG, "[NativeTTS] ⚠️ Already speaking, stopping first")
            // stop() clears the pending callback without calling it, so a superseded caller's
            // onComplete never fires.
            stop()
        }

        Log.d(TAG, "[NativeTTS] 🔊 Speaking: ${text.take(50)}...")

        // Store the callback before speak() so onDone or onError, which read and clear it, always
        // find it.
        onUtteranceCompleted = onComplete
        speaking = true

        // Request exclusive audio focus to pause other audio (music)
        val result = audioManager.requestAudioFocus(
            null,  // No change listener needed
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE  // Exclusive gain
        )

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "[NativeTTS] ✅ Audio focus granted (exclusive)")
        } else {
            Log.w(TAG, "[NativeTTS] ⚠️ Audio focus not granted: $result")
        }

        // Set language if provided
        if (language != null) {
            // Any "nl" or "en" prefix is pinned to one region, so "en-GB" becomes en-US; other
            // codes pass unchanged to Locale(language).
            val locale = when {
                language.startsWith("nl", ignoreCase = true) -> Locale("nl", "NL")
                language.startsWith("en", ignoreCase = true) -> Locale("en", "US")
                else -> Locale(language)
            }
            tts?.language = locale
            Log.d(TAG, "[NativeTTS] 🌐 Language set to: $locale")
        }

        // The listener only logs this id and doesn't match callbacks against it, so the
        // millisecond timestamp only needs to be readable.
        val utteranceId = "native_tts_${System.currentTimeMillis()}"
        val params = Bundle()

        val speakResult = tts?.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            params,
            utteranceId
        )

        // A failed speak() gets no onDone or onError, so the flag, focus and callback are handled
        // here instead.
        if (speakResult != TextToSpeech.SUCCESS) {
            Log.e(TAG, "[NativeTTS] ❌ speak() failed: $speakResult")
            speaking = false
            releaseAudioFocus()
            onComplete()
        }
    }

    /**
     * Release audio focus so music can resume
     */
    private fun releaseAudioFocus() {
        Log.d(TAG, "[NativeTTS] 🔇 Releasing audio focus...")
        audioManager.abandonAudioFocus(null)
        Log.d(TAG, "[NativeTTS] ✅ Audio focus released - music should resume")
    }

    /**
     * Stop current speech
     */
    fun stop() {
        Log.d(TAG, "[NativeTTS] ⏹️ Stopping...")
        tts?.stop()
        speaking = false
        releaseAudioFocus()
        // The listener doesn't override onStop, so a stopped utterance reports nothing; its
        // pending callback is dropped here without being called.
        onUtteranceCompleted = null
    }

    /**
     * Set speech rate
     * @param rate Speech rate
     */
    fun setSpeechRate(rate: Float) {
        tts?.setSpeechRate(rate)
        Log.d(TAG, "[NativeTTS] ⚡ Speech rate set to: $rate")
    }

    /**
     * Set pitch
     * @param pitch Pitch
     */
    fun setPitch(pitch: Float) {
        tts?.setPitch(pitch)
        Log.d(TAG, "[NativeTTS] 🎵 Pitch set to: $pitch")
    }

    /**
     * Check if currently speaking
     */
    fun isSpeaking(): Boolean = speaking

    /**
     * Clean up resources
     */
    fun dispose() {
        Log.d(TAG, "[NativeTTS] 🧹 Disposing...")
        stop()
        tts?.shutdown()
        tts = null
        // After dispose, initialize() must run again before speak() does anything.
        isInitialized = false
    }

    companion object {
        private const val TAG = "Mila"
    }
}
