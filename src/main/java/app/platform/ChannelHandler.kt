package app.platform

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.Log
import com.inteliclic.marquee.MainActivity
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject

class ChannelHandler(private val owner: Any) :
    BasicMessageChannel.Reply<Any?>, MethodChannel.MethodCallHandler {

    /**
     * One class serves two roles: as a reply its owner must be another ChannelHandler whose owner
     * is a KeyEventResponseHandler, and as a method handler its owner must be a MainActivity.
     */
    override fun reply(message: Any?) {
        var handled = false
        if (message != null) {
            try {
                // Stays false for a null message or when "handled" is missing or not a boolean.
                handled = (message as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((owner as ChannelHandler).owner as KeyEventResponseHandler).onResponse(handled)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = owner as MainActivity
        when (call.method) {
            "info" -> {
                // "tv" is true only when the current UI mode type is television.
                val modeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                result.success(
                    mapOf(
                        "model" to Build.MODEL,
                        "manufacturer" to Build.MANUFACTURER,
                        "tv" to (modeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION),
                    ),
                )
            }

            "openYouTube" -> {
                val videoId = call.argument<String>("id")
                if (videoId.isNullOrEmpty()) {
                    result.error("bad_args", "openYouTube needs an id", null)
                } else {
                    val url = call.argument<String>("url")
                        ?: "https://www.youtube.com/watch?v=$videoId"
                    // App first, then browser. The app is named per package so
                    // that "no app" is a thrown exception, not a guess.
                    var openedSomething = listOf(
                        "com.google.android.youtube.tv",
                        "com.google.android.youtube",
                    ).any { pkg ->
                        try {
                            // The TV package is tried first, and any() stops at the first package
                            // that starts. CLEAR_TASK with NEW_TASK replaces the target's existing
                            // task.
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .setPackage(pkg)
                                    .addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK,
                                    ),
                            )
                            true
                        } catch (_: ActivityNotFoundException) {
                            false
                        }
                    }
                    if (!openedSomething) {
                        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // A resolved viewer named "BrowserStub" is not treated
                        // as able to open the link.
                        val viewer = view.resolveActivity(activity.packageManager)
                        val usable = viewer != null &&
                            !viewer.className.contains("BrowserStub", ignoreCase = true) &&
                            !viewer.packageName.contains("browserstub", ignoreCase = true)
                        // Short-circuits so startActivity runs only for a usable viewer.
                        openedSomething = usable && try {
                            activity.startActivity(view)
                            true
                        } catch (_: ActivityNotFoundException) {
                            false
                        }
                    }
                    // Failing to open anything answers false, not an error.
                    result.success(openedSomething)
                }
            }

            "pickImage" -> {
                // Only one picker may be open at a time.
                if (activity.pendingImageResult != null) {
                    result.error("busy", "a picker is already open", null)
                    return
                }
                // The limit is stored on the activity, so a later call without "max" reuses the
                // last value.
                activity.maxUploadBytes = call.argument<Int>("max") ?: activity.maxUploadBytes

                val picker = Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        arrayOf("image/jpeg", "image/png", "image/webp"),
                    )

                // Cleared again on failure so the next pickImage is not refused as busy.
                try {
                    // The reply has to land on the Dart future this method call
                    // belongs to, so the result is kept until the picker returns.
                    activity.pendingImageResult = result
                    activity.startActivityForResult(
                        Intent.createChooser(picker, "A picture"),
                        4715,
                    )
                } catch (_: ActivityNotFoundException) {
                    // No picker available: answer as if nothing was chosen.
                    activity.pendingImageResult = null
                    result.success(null)
                }
            }

            else -> result.notImplemented()
        }
    }
}
