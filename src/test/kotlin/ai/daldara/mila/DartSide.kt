package ai.daldara.mila

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Launches MainActivity under Robolectric as Android does and plays the parts of its hosts: the
 * Dart side on the channel, the TTS engine, the microphone and the Android Auto host.
 */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    val activity: MainActivity get() = controller.get()
    val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val tts: TextToSpeech get() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    fun call(method: String, arguments: Map<String, Any?>? = null, reply: Reply = Reply()): Reply =
        reply.also { messenger.send("ai.daldara.mila/android_auto", MethodCall(method, arguments), it) }

    /** The TTS engine reports that its initialization succeeded. */
    fun initTts() = shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

    /** Gives the microphone to every AudioRecord; it hands out a counting byte pattern. */
    fun microphone() = Microphone().also { mic -> ShadowAudioRecord.setSourceProvider { mic } }

    /**
     * After the start-up push, the Android Auto host answers [state] for the connection and
     * announces the change; returns the arguments that MainActivity then pushed to Dart.
     */
    fun connectCar(state: Int): Any? {
        idleUntil { messenger.callsToDart.size == 1 }
        CarHost.state = state
        Robolectric.buildContentProvider(CarHost::class.java)
            .create(ProviderInfo().apply { authority = "androidx.car.app.connection" })
        activity.sendBroadcast(Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"))
        idleUntil { messenger.callsToDart.size == 2 }
        return messenger.callsToDart[1].arguments
    }

    /** Idles the main looper until [condition] holds; background work may still be running. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting on the main looper" }
            Thread.sleep(10)
        }
    }
}

/** What MainActivity answered to one call, as the Dart side sees it. */
open class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    private var text = "no reply"

    override fun success(result: Any?) {
        answered = true
        value = result
        text = if (result is ByteArray) "success: ${result.size} bytes" else "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        this.errorCode = errorCode
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        answered = true
        text = "not implemented"
    }

    override fun toString() = text
}

/** A microphone paced like 16 kHz mono 16-bit audio (32 bytes a millisecond). */
class Microphone : ShadowAudioRecord.AudioRecordSource {
    val given = ByteArrayOutputStream()
    private var next = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        for (i in offsetInBytes until offsetInBytes + sizeInBytes) audioData[i] = next++.toByte()
        given.write(audioData, offsetInBytes, sizeInBytes)
        return sizeInBytes
    }
}

/** The Android Auto host's content provider: one row of column CarConnectionState. */
class CarHost : ContentProvider() {
    companion object { var state = 0 }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("CarConnectionState")).apply { addRow(arrayOf(state)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
