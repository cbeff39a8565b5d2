package com.inteliclic.marquee

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.view.KeyEvent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start example: launches the app, then plays the Dart side of one method call.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val args = System.getProperty("args")?.let { JSONObject(it).run { keys().asSequence().associateWith(::get) } }
        println(call(launch(), System.getProperty("call"), args).value)
    }
}

fun launch() = RuntimeEnvironment.getApplication().run {
    val intent = packageManager.getLaunchIntentForPackage(packageName)!!
    val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    Robolectric.buildActivity(activityClass, intent).setup().get()
}

class Answer : MethodChannel.Result {
    var value: Any? = "no answer"
    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        value = "error $errorCode: $errorMessage"
    }
    override fun notImplemented() { value = "not implemented" }
}

fun call(activity: MainActivity, method: String, args: Any? = null) = Answer().also {
    val handler = activity.flutterEngine!!.dartExecutor["app.platform"] as MethodChannel.MethodCallHandler
    handler.onMethodCall(MethodCall(method, args), it)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = launch()

    @Test
    fun info() {
        val info = mapOf("model" to "robolectric", "manufacturer" to "robolectric", "tv" to false)
        assertEquals(info, call(activity, "info").value)
        shadowOf(activity.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(true, (call(activity, "info").value as Map<*, *>)["tv"])
    }

    @Test
    fun otherMethodsAreNotImplemented() = assertEquals("not implemented", call(activity, "nope").value)

    @Test
    fun openYouTubeTriesTvAppThenMobileAppThenBrowser() {
        assertEquals("error bad_args: openYouTube needs an id", call(activity, "openYouTube").value)
        shadowOf(activity.application).checkActivities(true)
        val packages = shadowOf(activity.packageManager)
        val youTube = "com.google.android.youtube"
        val https = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") }
        val opened = listOf("browserstub", "browser", youTube, "$youTube.tv").map {
            val viewer = ComponentName(it, "A")
            packages.addActivityIfNotPresent(viewer)
            packages.addIntentFilterForActivity(viewer, https)
            val answer = call(activity, "openYouTube", mapOf("id" to "abc")).value
            if (it == "browserstub") packages.removeActivity(viewer)
            "$answer ${shadowOf(activity).nextStartedActivity?.run { "$`package` $data" }}"
        }
        val watch = "https://www.youtube.com/watch?v=abc"
        assertEquals(listOf("false null", "true null $watch", "true $youTube $watch", "true $youTube.tv $watch"), opened)
    }

    private val picture = Uri.parse("content://b/1")

    private fun pick(resultCode: Int) =
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, resultCode, Intent().setData(picture)) }

    @Test
    fun pickImage() {
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picture) { byteArrayOf(1, 2).inputStream() }
        val picked = call(activity, "pickImage", mapOf("max" to 2))
        assertEquals("error busy: a picker is already open", call(activity, "pickImage").value)
        pick(RESULT_OK)
        assertEquals(listOf<Byte>(1, 2), (picked.value as ByteArray).toList())
        val cancelled = call(activity, "pickImage", mapOf("max" to 1))
        pick(RESULT_CANCELED)
        assertEquals(null, cancelled.value)
        val tooLarge = call(activity, "pickImage")
        pick(RESULT_OK)
        assertEquals("error too_large: over 1 bytes", tooLarge.value)
        shadowOf(activity.application).checkActivities(true)
        assertEquals(null, call(activity, "pickImage").value)
    }

    // Presses BACK, with a Dart side that gives reply if any; tells whether the activity closes.
    private fun back(reply: String?): Boolean {
        val activity = launch()
        if (reply != null) activity.flutterEngine!!.dartExecutor["flutter/keyevent"] = { _: Any? -> JSONObject(reply) }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        return activity.isFinishing
    }

    @Test
    fun keysTheFrameworkDidNotHandleReachAndroid() {
        assertEquals(listOf(false, true, true), listOf(back("""{"handled":true}"""), back(null), back("{}")))
    }
}
