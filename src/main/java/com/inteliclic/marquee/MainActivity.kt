/*
 * Hosts the Flutter engine and bridges it to Android. Calls on the "app.platform" method channel
 * go to a ChannelHandler built on this activity. Every key event is sent to the Dart side as JSON
 * on "flutter/keyevent". The image picker's activity result answers the call stored in
 * pendingImageResult.
 */
package com.inteliclic.marquee

import android.content.Intent
import android.view.KeyEvent
import app.platform.ChannelHandler
import app.platform.KeyEventResponseHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Pending image-pick call; it is answered at most once, then cleared.
     */
    var pendingImageResult: MethodChannel.Result? = null
    /**
     * Limit of 5,242,880 bytes on a picked image.
     */
    var maxUploadBytes = 5 * 1024 * 1024

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor, "app.platform").setMethodCallHandler(ChannelHandler(this))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        BasicMessageChannel<Any?>(flutterEngine!!.dartExecutor, "flutter/keyevent").send(
            JSONObject().put("type", if (event.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup")
                .put("keymap", "android").put("keyCode", event.keyCode),
            ChannelHandler(ChannelHandler(KeyEventResponseHandler { handled -> if (!handled) super.dispatchKeyEvent(event) })),
        )
        // Always reports the key as consumed; Android's own handling runs only from the reply
        // callback, when the Dart side reports the key as unhandled.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 4715) return super.onActivityResult(requestCode, resultCode, data)
        val result = pendingImageResult ?: return
        // Cleared before reading, so a failed read still lets a new pick start.
        pendingImageResult = null
        // A cancelled pick or missing data gives null, answered as success(null).
        val uri = data?.data.takeIf { resultCode == RESULT_OK }
        val bytes = uri?.let { contentResolver.openInputStream(it)!!.use { input -> input.readBytes() } }
        // Null bytes count as 0, so they are never too large; 6,000,000 bytes gives "too_large".
        if ((bytes?.size ?: 0) > maxUploadBytes) result.error("too_large", "over $maxUploadBytes bytes", null)
        else result.success(bytes)
    }
}
