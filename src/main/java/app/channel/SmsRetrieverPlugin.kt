/*
 * start_listen registers the receiver on the activity, then starts Play services' retriever, and
 * answers Dart only when that start succeeds or fails. Results go back over the same MethodChannel
 * as calls from native to Dart. registerChannel must therefore have set channel before any
 * broadcast arrives. Statuses other than success and timeout are ignored.
 */
package app.channel

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Listens for the SMS code that Play services' SMS Retriever hands over, and passes it to Dart as
 * on_sms_received, or on_timeout when no SMS came in time.
 */
class SmsRetrieverPlugin(private val flutterEngine: FlutterEngine, private val activity: Activity) {
    private lateinit var channel: MethodChannel

    companion object {
        private const val CHANNEL: String = "com.neu.apps/sms-retriever"
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // as? gives null for a missing or differently typed status extra, and the elvis then
            // drops the broadcast.
            val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
            when (status.statusCode) {
                CommonStatusCodes.SUCCESS ->
                    channel.invokeMethod("on_sms_received", intent.extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE))
                CommonStatusCodes.TIMEOUT -> channel.invokeMethod("on_timeout", null)
            }
        }
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "start_listen") {
            val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // Play services sends the broadcast from its own process.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                activity.registerReceiver(receiver, filter)
            }
            // Dart's result comes from these Task listeners, not from the registration above; a
            // failure carries the exception's message.
            SmsRetriever.getClient(activity).startSmsRetriever()
                .addOnSuccessListener { result.success(null) }
                .addOnFailureListener { result.error("FAILED", it.message, null) }
        } else {
            result.error("FAILED", "Method ${call.method} not implemented in CHANNEL $CHANNEL", null)
        }
    }

    fun registerChannel() {
        channel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)
        channel.setMethodCallHandler(this::onMethodCall)
    }
}
