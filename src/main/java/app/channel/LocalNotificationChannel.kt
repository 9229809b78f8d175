/*
 * The activity passed to registerChannel is captured by the handler and used for every show call.
 * show posts the notification and stores the Dart result, which gets true only when
 * completePendingResult runs. A later show replaces the stored result.
 */
package app.channel

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import app.model.Message
import com.neu.apps.feature.MainActivity
import d.l.a.notify.NotificationHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Shows a local notification for Dart. The Dart call stays pending until the notification's tap
 * reaches MainActivity (action SELECT_NOTIFICATION), which calls completePendingResult.
 */
class LocalNotificationChannel(private val flutterEngine: FlutterEngine) {
    private var pendingResult: MethodChannel.Result? = null

    companion object {
        private const val CHANNEL: String = "com.neu.apps/local-notification"
    }

    private fun onMethodCall(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "show") {
            val intent = Intent(activity, MainActivity::class.java).setAction("SELECT_NOTIFICATION")
            // With request code 0 and FLAG_UPDATE_CURRENT, every show reuses one PendingIntent
            // carrying only the SELECT_NOTIFICATION action. FLAG_IMMUTABLE gives the explicit
            // mutability that recent Android versions require.
            val pendingIntent = PendingIntent.getActivity(
                activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Title and body come through as null when Dart omits them.
            val message = Message(call.argument<String>("title"), call.argument<String>("body"))
            NotificationHelper.showNotification(activity, message, pendingIntent, call.argument<Int>("id"))
            pendingResult = result
        } else {
            result.error("FAILED", "Method ${call.method} not implemented in CHANNEL $CHANNEL", null)
        }
    }

    fun completePendingResult() {
        // Does nothing when no show call is waiting; clearing afterwards keeps a second tap from
        // answering again.
        pendingResult?.success(true)
        pendingResult = null
    }

    fun registerChannel(activity: Activity) {
        MethodChannel(flutterEngine.dartExecutor, CHANNEL)
            .setMethodCallHandler { call, result -> onMethodCall(activity, call, result) }
    }
}
