/*
 * Each log_event call makes a new logger from the activity and logs one event. Dart gets null once
 * logEvent returns, or an error when the name is missing or blank or the method is unknown.
 */
package app.channel

import android.app.Activity
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Logs Dart's analytics events as Facebook app events. The app id and client token come from the
 * manifest's meta-data.
 */
class FacebookAnalyticsChannel(private val flutterEngine: FlutterEngine, private val activity: Activity) {

    companion object {
        private const val CHANNEL: String = "com.neu.apps/facebook-analytics"
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "log_event") {
            val name = call.argument<String>("name")
            if (name.isNullOrBlank()) {
                result.error("MISSING_ARGUMENT", "Name must exist", null)
                return
            }
            val parameters = Bundle()
            // Every parameter value is stored as its string form, so 3 becomes "3". Null values
            // stay null, and a missing map gives an empty bundle.
            call.argument<Map<String, Any?>>("parameters")?.forEach { (key, value) ->
                parameters.putString(key, value?.toString())
            }
            AppEventsLogger.newLogger(activity).logEvent(name, parameters)
            result.success(null)
        } else {
            result.error("FAILED", "Method ${call.method} not implemented in CHANNEL $CHANNEL", null)
        }
    }

    fun registerChannel() {
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler(this::onMethodCall)
    }
}
