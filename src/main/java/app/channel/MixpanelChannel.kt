/*
 * The Mixpanel instance is fetched once, when the channel is built. track hands Mixpanel one event
 * and answers null. flushMixpanel asks Mixpanel to send whatever it has queued.
 */
package app.channel

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.neu.apps.R
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Tracks Dart's analytics events with Mixpanel under the project token of R.string.mixpanel_token.
 */
class MixpanelChannel(private val flutterEngine: FlutterEngine, context: Context) {
    private val mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token), false)

    companion object {
        private const val CHANNEL: String = "com.neu.apps/mixpanel"
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "track") {
            val event = call.argument<String>("event")
            // isNullOrBlank rejects both a missing event and one made only of spaces, with
            // MISSING_ARGUMENT.
            if (event.isNullOrBlank()) {
                result.error("MISSING_ARGUMENT", "Event must exist", null)
                return
            }
            // A missing properties map is passed on as null.
            mixpanel.trackMap(event, call.argument<Map<String, Any>>("properties"))
            result.success(null)
        } else {
            result.error("FAILED", "Method ${call.method} not implemented in CHANNEL $CHANNEL", null)
        }
    }

    fun flushMixpanel() = mixpanel.flush()

    fun registerChannel() {
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler(this::onMethodCall)
    }
}
