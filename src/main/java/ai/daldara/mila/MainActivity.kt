/*
 * Connects the Flutter app to Android through one method channel: Dart asks about car and display
 * state and drives native recording and speech through NativeAudioRecorder and NativeTTS. onCreate
 * watches the CarConnection type and pushes each change to Dart as onConnectionTypeChanged.
 * configureFlutterEngine creates the channel and NativeTTS, while the recorder is only created on
 * the first start request and then reused. Both objects and the channel handler live until
 * onDestroy, which detaches the handler and disposes both objects.
 */
package ai.daldara.mila

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.util.Log

import androidx.car.app.connection.CarConnection

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * The Dart side must open a MethodChannel with exactly this name, or its calls get no handler.
     */
    private val CHANNEL = "ai.daldara.mila/android_auto"
    private var methodChannel: MethodChannel? = null
    private var carConnection: CarConnection? = null
    /**
     * Stays NOT_CONNECTED until the observer in onCreate first fires. LiveData delivers to an
     * observer only once the lifecycle is started, so the startup log at the end of onCreate still
     * sees this value.
     */
    private var currentConnectionType = CarConnection.CONNECTION_TYPE_NOT_CONNECTED
    private var nativeRecorder: NativeAudioRecorder? = null
    private var nativeTTS: NativeTTS? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Pre-initialize NativeTTS at startup
        Log.d("Mila", "[MainActivity] 🔥 Pre-initializing NativeTTS at startup...")
        // Created at startup so that a later nativeTTSInitialize finds it non-null and answers
        // true at once, without waiting for or using this initialize result.
        nativeTTS = NativeTTS(applicationContext)
        nativeTTS?.initialize { success ->
            Log.d("Mila", "[MainActivity] ✅ NativeTTS pre-initialized at startup: $success")
        }

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)

        // Each branch replies once through result. The speak branch and the lazy initialize branch
        // reply later, from a callback, so the Dart future stays pending until that callback runs.
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "isAndroidAuto" -> {
                    val isAuto = isAndroidAutoMode()
                    Log.d("Mila", "Android Auto detection: $isAuto")
                    result.success(isAuto)
                }
                "isNightMode" -> {
                    val isNight = isNightModeActive()
                    Log.d("Mila", "Night mode: $isNight")
                    result.success(isNight)
                }
                "isCarAppServiceActive" -> {
                    val isActive = isCarAppServiceActive()
                    Log.d("Mila", "CarAppService active: $isActive")
                    result.success(isActive)
                }
                "getUiModeType" -> {
                    val uiModeType = getUiModeTypeString()
                    Log.d("Mila", "UI mode type: $uiModeType")
                    result.success(uiModeType)
                }

                // Native audio recording methods
                "nativeStartRecording" -> {
                    // One recorder is kept and reused. A second start while a recording is running
                    // gets false, because startRecording refuses when already recording.
                    if (nativeRecorder == null) {
                        nativeRecorder = NativeAudioRecorder(applicationContext)
                    }
                    val started = nativeRecorder!!.startRecording()
                    result.success(started)
                }
                "nativeStopRecording" -> {
                    // This error only covers a stop before any start. A recorder that exists but
                    // is idle, or that captured zero bytes, returns null from stopRecording and
                    // ends in RECORDING_FAILED below.
                    if (nativeRecorder == null) {
                        result.error("NOT_RECORDING", "No active recording", null)
                        return@setMethodCallHandler
                    }
                    val audioBytes = nativeRecorder!!.stopRecording()
                    if (audioBytes != null) {
                        // The bytes are a WAV file: a 44-byte header plus 16 kHz mono 16-bit PCM.
                        // For example, one second of audio is 16000 × 2 = 32000 PCM bytes, so Dart
                        // receives 32044 bytes.
                        result.success(audioBytes)
                    } else {
                        result.error("RECORDING_FAILED", "No audio data", null)
                    }
                }
                "nativeCancelRecording" -> {
                    // cancelRecording returns early when nothing is recording, so this replies
                    // true even when there was nothing to cancel.
                    nativeRecorder?.cancelRecording()
                    result.success(true)
                }
                "nativeIsRecording" -> {
                    // Reports false when no recorder has been created yet.
                    result.success(nativeRecorder?.isRecording() ?: false)
                }

                // Native TTS methods
                "nativeTTSInitialize" -> {
                    // Usually pre-initialized at startup; otherwise initialize lazily
                    if (nativeTTS == null) {
                        nativeTTS = NativeTTS(applicationContext)
                        // On the lazy path the reply is the actual initialize outcome, sent once
                        // the callback fires.
                        nativeTTS?.initialize { success ->
                            Log.d("Mila", "[MainActivity] NativeTTS initialized (lazy): $success")
                            result.success(success)
                        }
                    } else {
                        Log.d("Mila", "[MainActivity] NativeTTS already initialized at startup")
                        result.success(true)
                    }
                }
                "nativeTTSSpeak" -> {
                    // argument returns null for a missing key. A missing language is passed
                    // through to speak as null, while a missing text is rejected.
                    val text = call.argument<String>("text")
                    val language = call.argument<String>("language")

                    if (text == null) {
                        result.error("INVALID_ARGS", "Text parameter is required", null)
                        return@setMethodCallHandler
                    }

                    if (nativeTTS == null) {
                        result.error("NOT_INITIALIZED", "NativeTTS not initialized", null)
                        return@setMethodCallHandler
                    }

                    // The reply is sent from the completion callback, so a Dart await on this call
                    // finishes when speech completes, not when it starts.
                    nativeTTS!!.speak(text, language) {
                        Log.d("Mila", "[MainActivity] NativeTTS completed")
                        result.success(true)
                    }
                }
                "nativeTTSStop" -> {
                    nativeTTS?.stop()
                    Log.d("Mila", "[MainActivity] NativeTTS stopped")
                    result.success(true)
                }
                "nativeTTSIsSpeaking" -> {
                    result.success(nativeTTS?.isSpeaking() ?: false)
                }
                "nativeTTSSetSpeechRate" -> {
                    // Dart doubles arrive as Double and are narrowed to Float. A missing rate
                    // becomes 1.0f, and the call still replies true even if nativeTTS is null and
                    // nothing was set.
                    val rate = call.argument<Double>("rate")?.toFloat() ?: 1.0f
                    nativeTTS?.setSpeechRate(rate)
                    Log.d("Mila", "[MainActivity] NativeTTS speech rate set to: $rate")
                    result.success(true)
                }
                "nativeTTSSetPitch" -> {
                    // Same handling as the speech rate: a missing pitch defaults to 1.0f and the
                    // reply is always true.
                    val pitch = call.argument<Double>("pitch")?.toFloat() ?: 1.0f
                    nativeTTS?.setPitch(pitch)
                    Log.d("Mila", "[MainActivity] NativeTTS pitch set to: $pitch")
                    result.success(true)
                }

                // Force release audio focus
                "nativeForceReleaseAudioFocus" -> {
                    try {
                        Log.d("Mila", "[AudioFocus] 🔇 HARD releasing audio focus via native AudioManager...")
                        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // A null listener's focus owner is its AudioManager, so this must be the
                        // application context's, through which NativeAudioRecorder and NativeTTS
                        // request focus.
                        @Suppress("DEPRECATION")
                        audioManager.abandonAudioFocus(null)
                        Log.d("Mila", "[AudioFocus] ✅ Audio focus HARD released")
                        // Replies true whenever the call did not throw. AudioManager's abandon
                        // result is not checked.
                        result.success(true)

                    } catch (e: Exception) {
                        Log.e("Mila", "[AudioFocus] ❌ Failed to force release audio focus: $e")
                        result.error("AUDIO_FOCUS_ERROR", e.message, null)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize CarConnection
        carConnection = CarConnection(this)

        // Observe connection type changes
        carConnection!!.type.observe(this) { connectionType ->
            currentConnectionType = connectionType
            // Maps the numeric type to a label for logs and for Dart. For example, PROJECTION
            // becomes "PROJECTION (Android Auto)", and any unlisted value n becomes "UNKNOWN (n)".
            val connectionTypeStr = when (connectionType) {
                CarConnection.CONNECTION_TYPE_NOT_CONNECTED -> "NOT_CONNECTED"
                CarConnection.CONNECTION_TYPE_NATIVE -> "NATIVE (Android Automotive OS)"
                CarConnection.CONNECTION_TYPE_PROJECTION -> "PROJECTION (Android Auto)"
                else -> "UNKNOWN ($connectionType)"
            }
            Log.i("Mila", "🚗 CarConnection type changed: $connectionTypeStr")
            Log.i("Mila", "Android Auto mode is now: ${isAndroidAutoMode()}")

            // Notify Flutter of connection change
            methodChannel?.invokeMethod("onConnectionTypeChanged", mapOf(
                "type" to connectionType,
                "isAndroidAuto" to isAndroidAutoMode(),
                "typeName" to connectionTypeStr
            ))
        }

        // This runs before any CarConnection value has been delivered, so the Android Auto check
        // here depends on the UI mode fallback.
        val isAndroidAuto = isAndroidAutoMode()
        val uiModeType = getUiModeTypeString()
        Log.i("Mila", "========================================")
        Log.i("Mila", "App started")
        Log.i("Mila", "Android Auto mode: $isAndroidAuto")
        Log.i("Mila", "UI mode type: $uiModeType")
        Log.i("Mila", "Connection type: $currentConnectionType")
        Log.i("Mila", "========================================")
    }

    /**
     * True for a PROJECTION connection, or for car UI mode. A NATIVE connection alone returns
     * false unless the UI mode type is also car.
     */
    private fun isAndroidAutoMode(): Boolean {
        return try {
            // Check using CarConnection API first
            if (currentConnectionType == CarConnection.CONNECTION_TYPE_PROJECTION) {
                Log.d("Mila", "✅ Android Auto detected via CarConnection API (PROJECTION)")
                return true
            }

            // Fallback: Check UI mode type for car mode
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // If the service cast yields null, the comparison is null == CAR, which is false, so
            // this falls through to normal phone mode.
            val isCarMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR
            if (isCarMode) {
                Log.d("Mila", "✅ Car mode detected via UI_MODE_TYPE_CAR (fallback)")
                return true
            }

            Log.d("Mila", "📱 Normal phone mode (not Android Auto)")
            return false
        } catch (e: Exception) {
            Log.e("Mila", "Error detecting Android Auto mode", e)
            false
        }
    }

    /**
     * Turns the UiModeManager mode type into a lowercase label for Dart. A missing manager, an
     * unlisted type or an exception all give "unknown".
     */
    private fun getUiModeTypeString(): String {
        return try {
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if (uiModeManager == null) return "unknown"
            when (uiModeManager.currentModeType) {
                Configuration.UI_MODE_TYPE_NORMAL -> "normal"
                Configuration.UI_MODE_TYPE_DESK -> "desk"
                Configuration.UI_MODE_TYPE_CAR -> "car"
                Configuration.UI_MODE_TYPE_TELEVISION -> "television"
                Configuration.UI_MODE_TYPE_APPLIANCE -> "appliance"
                Configuration.UI_MODE_TYPE_WATCH -> "watch"
                Configuration.UI_MODE_TYPE_VR_HEADSET -> "vr"
                else -> "unknown"
            }
        } catch (e: Exception) {
            Log.e("Mila", "Error getting UI mode type", e)
            "unknown"
        }
    }

    private fun isNightModeActive(): Boolean {
        return try {
            // uiMode packs the mode type and the night flags into one int. Masking with
            // UI_MODE_NIGHT_MASK keeps only the night bits, which are then compared to
            // UI_MODE_NIGHT_YES, so NIGHT_UNDEFINED counts as not night.
            val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            currentNightMode == Configuration.UI_MODE_NIGHT_YES
        } catch (e: Exception) {
            Log.e("Mila", "Error detecting night mode", e)
            false
        }
    }

    /**
     * Reads the boolean car_app_service_active from the private mila_prefs store. It is false when
     * the key is absent or the read throws.
     */
    private fun isCarAppServiceActive(): Boolean {
        return try {
            val prefs = getSharedPreferences("mila_prefs", Context.MODE_PRIVATE)
            val active = prefs.getBoolean("car_app_service_active", false)
            Log.d("Mila", "CarAppService active from SharedPrefs: $active")
            active
        } catch (e: Exception) {
            Log.e("Mila", "Error checking CarAppService status", e)
            false
        }
    }

    /**
     * Detaching the handler first stops any Dart call from reaching objects that are about to be
     * disposed. Disposing the recorder cancels any recording in progress, which also abandons the
     * audio focus it requested.
     */
    override fun onDestroy() {
        // Clear method channel handler before destroying
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null

        // Only the reference is dropped here. The LiveData observer was registered with this
        // activity as its lifecycle owner, so LiveData removes it once the activity is destroyed.
        carConnection = null
        nativeTTS?.dispose()
        nativeTTS = null
        nativeRecorder?.dispose()
        nativeRecorder = null
        super.onDestroy()
    }
}
