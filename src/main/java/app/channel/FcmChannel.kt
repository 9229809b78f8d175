/*
 * get_token reads the stored token at call time and returns it, or null when none has been saved
 * yet; any other method gets a FAILED error.
 */
package app.channel

import app.core.common.storage.PreferenceStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers Dart with the push token that FirebaseMessagingService saved under "token".
 */
class FcmChannel(private val flutterEngine: FlutterEngine) {

    companion object {
        private const val CHANNEL: String = "com.neu.apps/fcm"
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "get_token") {
            // PreferenceStore.instance is lateinit, so this read throws unless
            // Application.onCreate has already set it.
            result.success(PreferenceStore.instance.getString("token"))
        } else {
            result.error("FAILED", "Method ${call.method} not implemented in CHANNEL $CHANNEL", null)
        }
    }

    fun registerChannel() {
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler(this::onMethodCall)
    }
}
