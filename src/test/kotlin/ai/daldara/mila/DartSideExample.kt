package ai.daldara.mila

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity in Robolectric and sends the calls of -Dcalls as the Dart side
 * does, one line a reply, then what MainActivity pushed to Dart. Outside the default test run:
 * mvn -q test -Dtest=DartSideExample -Dcalls="isAndroidAuto;nativeTTSSpeak:text=Hallo daar,language=nl"
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val dart = DartSide()
        dart.initTts()
        dart.microphone()
        for (spec in System.getProperty("calls", "isAndroidAuto").split(';').filter { it.isNotBlank() }) {
            val method = spec.substringBefore(':').trim()
            val arguments = if (':' in spec) {
                spec.substringAfter(':').split(',').associate {
                    val value = it.substringAfter('=')
                    it.substringBefore('=').trim() to (value.toDoubleOrNull() ?: value)
                }
            } else null
            val reply = dart.call(method, arguments)
            dart.idleUntil { reply.answered }
            println("$method -> $reply")
            // The user's pause between two calls, long enough for the microphone to be heard.
            Thread.sleep(250)
        }
        dart.idleUntil { dart.messenger.callsToDart.isNotEmpty() }
        dart.messenger.callsToDart.forEach { println("pushed to Dart: ${it.method} ${it.arguments}") }
    }
}
