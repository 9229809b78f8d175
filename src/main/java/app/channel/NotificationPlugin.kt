/*
 * show_notification is answered with null as soon as the notification is posted. Any later tap
 * travels only through the intent's code extra.
 */
package app.channel

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.model.Message
import com.neu.apps.feature.MainActivity
import d.l.a.notify.NotificationHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Shows a notification whose tap opens MainActivity with the page or dialog code in the extra
 * "code", which MainActivity.onListen sends to Dart.
 */
class NotificationPlugin(private val flutterEngine: FlutterEngine, private val context: Context) {

    companion object {
        private const val CHANNEL: String = "com.neu.apps/notification"
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "show_notification") {
            val id = call.argument<Int>("id")
            val intent = Intent(context, MainActivity::class.java).putExtra("code", call.argument<String>("code"))
            // The notification id doubles as the request code, so each id keeps its own
            // PendingIntent and code extra. Reusing an id replaces that intent's extras through
            // FLAG_UPDATE_CURRENT, and a missing id uses request code 0.
            val pendingIntent = PendingIntent.getActivity(
                context, id ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val message = Message(call.argument<String>("title"), call.argument<String>("body"))
            NotificationHelper.showNotification(context, message, pendingIntent, id)
            result.success(null)
        } else {
            result.error("FAILED", "Method ${call.method} not implemented in CHANNEL $CHANNEL", null)
        }
    }

    fun registerChannel() {
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler(this::onMethodCall)
    }
}
