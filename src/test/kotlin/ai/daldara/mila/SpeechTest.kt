/*
 * Checks the text-to-speech methods against the Robolectric TTS shadow: initTts reports a
 * successful engine start, and the speak reply is held until the utterance ends. The tests cover
 * replies that start a second speak, the mapping from language to locale, missing text, stop,
 * speaking before init, and rate and pitch.
 */
package ai.daldara.mila

import android.os.Bundle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val dart = DartSide()

    @Test
    fun speakRepliesOnlyWhenTheUtteranceIsDone() {
        dart.initTts()
        assertEquals(true, dart.call("nativeTTSInitialize").value)
        val reply = dart.call("nativeTTSSpeak", mapOf("text" to "Hallo daar", "language" to "nl"))
        assertEquals("Hallo daar", shadowOf(dart.tts).lastSpokenText)
        // Speak's reply stays pending while the engine talks; it arrives only once the main looper
        // has been idled.
        assertFalse(reply.answered)
        assertEquals(true, dart.call("nativeTTSIsSpeaking").value)

        dart.idleUntil { reply.answered }
        assertEquals(true, reply.value)
        assertEquals(false, dart.call("nativeTTSIsSpeaking").value)
    }

    @Test
    fun aReplyThatSpeaksAgainGetsItsOwnReplyAfterDoneOrError() {
        dart.initTts()
        for (engineFails in listOf(false, true)) {
            val next = Reply()
            // This reply starts a second utterance from inside its own success, once after normal
            // completion and once after the engine reports an error for the first; either way the
            // second call must get its own reply.
            dart.call("nativeTTSSpeak", mapOf("text" to "Een"), object : Reply() {
                override fun success(result: Any?) { dart.call("nativeTTSSpeak", mapOf("text" to "Twee"), next) }
            })
            if (engineFails) shadowOf(dart.tts).utteranceProgressListener.onError("een")
            dart.idleUntil { next.answered }
            assertEquals("Twee", shadowOf(dart.tts).lastSpokenText)
        }
    }

    @Test
    fun languagesAreMappedToLocales() {
        dart.initTts()
        // The country given is not kept: nl-BE becomes nl_NL, en-GB becomes en_US, and de stays
        // without a country.
        mapOf("nl-BE" to Locale("nl", "NL"), "en-GB" to Locale("en", "US"), "de" to Locale("de")).forEach { (language, locale) ->
            dart.call("nativeTTSSpeak", mapOf("text" to "Hallo", "language" to language))
            assertEquals(locale, shadowOf(dart.tts).currentLanguage)
        }
    }

    @Test
    fun speakWithoutTextIsInvalid() {
        dart.initTts()
        assertEquals("INVALID_ARGS", dart.call("nativeTTSSpeak", mapOf("language" to "nl")).errorCode)
    }

    @Test
    fun stopStopsTheEngine() {
        dart.initTts()
        dart.call("nativeTTSSpeak", mapOf("text" to "Hallo"))
        assertEquals(true, dart.call("nativeTTSStop").value)
        assertTrue(shadowOf(dart.tts).isStopped)
        assertEquals(false, dart.call("nativeTTSIsSpeaking").value)
    }

    @Test
    fun speakBeforeInitCompletesAtOnceWithoutSpeaking() {
        // Without initTts the reply is true at once, and nothing reaches the engine.
        assertEquals(true, dart.call("nativeTTSSpeak", mapOf("text" to "Hallo")).value)
        assertNull(shadowOf(dart.tts).lastSpokenText)
    }

    @Test
    fun rateAndPitchReachTheEngine() {
        dart.initTts()
        assertEquals(true, dart.call("nativeTTSSetSpeechRate", mapOf("rate" to 1.5)).value)
        assertEquals(true, dart.call("nativeTTSSetPitch", mapOf("pitch" to 0.8)).value)
        // The engine keeps rate and pitch in its mParams bundle as whole numbers times 100: 1.5
        // becomes 150 and 0.8 becomes 80.
        val params = ReflectionHelpers.getField<Bundle>(dart.tts, "mParams")
        assertEquals(150, params.getInt("rate"))
        assertEquals(80, params.getInt("pitch"))
    }
}
