/*
 * Checks how MainActivity answers on the ai.daldara.mila/android_auto channel and what it pushes
 * to Dart. DartSide launches the activity, plays the Dart side and the car host, and reads each
 * push from the messenger's callsToDart list.
 */
package ai.daldara.mila

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly launched
     * activity, engine and messenger.
     */
    private val dart = DartSide()
    private val pushed get() = dart.messenger.callsToDart

    @Test
    fun startPushesNotConnectedOnceStartedAndCreatesSpeech() {
        assertNotNull(dart.tts)
        // The start-up push shows up only after the main looper has run; single() then also checks
        // that exactly one was pushed.
        dart.idleUntil { pushed.isNotEmpty() }
        assertEquals("onConnectionTypeChanged", pushed.single().method)
        assertEquals(mapOf("type" to 0, "isAndroidAuto" to false, "typeName" to "NOT_CONNECTED"), pushed.single().arguments)
    }

    @Test
    fun projectionIsAndroidAutoAndIsPushedToDart() {
        // connectCar returns the second push, the one that follows the car host's broadcast; state
        // 2 is expected to be named PROJECTION and to count as Android Auto.
        assertEquals(mapOf("type" to 2, "isAndroidAuto" to true, "typeName" to "PROJECTION (Android Auto)"), dart.connectCar(2))
        assertEquals(true, dart.call("isAndroidAuto").value)
    }

    @Test
    fun nativeConnectionAloneIsNotAndroidAutoButCarModeIs() {
        assertEquals(mapOf("type" to 1, "isAndroidAuto" to false, "typeName" to "NATIVE (Android Automotive OS)"), dart.connectCar(1))
        assertEquals(false, dart.call("isAndroidAuto").value)

        (dart.activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).enableCarMode(0)
        // With the UI mode switched to car, isAndroidAuto is expected to answer true even though
        // the connection type is still 1.
        assertEquals(true, dart.call("isAndroidAuto").value)
    }

    @Test
    fun uiModeTypesAreNamed() {
        val uiModeManager = shadowOf(dart.activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        mapOf(
            Configuration.UI_MODE_TYPE_NORMAL to "normal", Configuration.UI_MODE_TYPE_DESK to "desk",
            Configuration.UI_MODE_TYPE_CAR to "car", Configuration.UI_MODE_TYPE_TELEVISION to "television",
            Configuration.UI_MODE_TYPE_APPLIANCE to "appliance", Configuration.UI_MODE_TYPE_WATCH to "watch",
            Configuration.UI_MODE_TYPE_VR_HEADSET to "vr", Configuration.UI_MODE_TYPE_UNDEFINED to "unknown",
        ).forEach { (type, name) ->
            uiModeManager.setCurrentModeType(type)
            // Each of the eight types is set through the shadow before the call;
            // UI_MODE_TYPE_UNDEFINED is expected to read as unknown.
            assertEquals(name, dart.call("getUiModeType").value)
        }
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeFollowsTheConfiguration() {
        assertEquals(true, dart.call("isNightMode").value)
    }

    @Test
    fun carAppServiceFlagIsReadFromPrefs() {
        assertEquals(false, dart.call("isCarAppServiceActive").value)
        dart.activity.getSharedPreferences("mila_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("car_app_service_active", true).commit()
        // commit() writes synchronously, so the very next call already sees the flag; before any
        // write the answer is false.
        assertEquals(true, dart.call("isCarAppServiceActive").value)
    }

    @Test
    fun forceReleaseAudioFocusAnswersTrue() {
        assertEquals(true, dart.call("nativeForceReleaseAudioFocus").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("not implemented", dart.call("noSuchMethod").toString())
    }

    @Test
    fun destroyClearsTheHandlerAndShutsSpeechDown() {
        val tts = dart.tts
        dart.controller.pause().stop().destroy()
        // After destroy the handler is expected to be gone from the messenger, which then answers
        // notImplemented; tts is read before destroy so the shutdown check looks at that same
        // engine.
        assertEquals("not implemented", dart.call("isAndroidAuto").toString())
        assertTrue(shadowOf(tts).isShutdown)
    }
}
