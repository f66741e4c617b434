/*
 * Drives recording through the channel with a Microphone that writes a counting byte pattern and
 * keeps every byte it handed out, so the returned WAV can be compared byte for byte. A second test
 * checks the answers when stop, start and cancel come out of order.
 */
package ai.daldara.mila

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val dart = DartSide()

    @Test
    fun stopReturnsWavOfTheMicrophoneBytes() {
        val microphone = dart.microphone()
        assertEquals(true, dart.call("nativeStartRecording").value)
        assertEquals(true, dart.call("nativeIsRecording").value)
        // At 32 bytes a millisecond, 3200 bytes is 100 ms of audio that must be read before
        // stopping.
        dart.idleUntil { microphone.given.size() >= 3200 }

        val wav = dart.call("nativeStopRecording").value as ByteArray
        val pcm = microphone.given.toByteArray()
        // The header is little-endian: the RIFF size is 36 plus the data size, and the byte rate
        // is 16000 samples times 1 channel times 2 bytes, which is 32000.
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(36 + pcm.size, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(16000, header.getInt(24))
        assertEquals(32000, header.getInt(28))
        assertEquals(2, header.getShort(32).toInt())
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        assertEquals(pcm.size, header.getInt(40))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))
        assertEquals(false, dart.call("nativeIsRecording").value)
    }

    @Test
    fun stopWithoutRecordingAndSecondStartFailAndCancelEnds() {
        dart.microphone()
        assertEquals("NOT_RECORDING", dart.call("nativeStopRecording").errorCode)
        assertEquals(true, dart.call("nativeStartRecording").value)
        assertEquals(false, dart.call("nativeStartRecording").value)

        assertEquals(true, dart.call("nativeCancelRecording").value)
        assertEquals(false, dart.call("nativeIsRecording").value)
        // After cancel, stop is expected to fail with RECORDING_FAILED, not with NOT_RECORDING as
        // it did before the first start.
        assertEquals("RECORDING_FAILED", dart.call("nativeStopRecording").errorCode)
    }
}
