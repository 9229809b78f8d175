package app.channel

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/**
 * The event channel on which Dart receives the loan dialogs to show.
 */
class DialogStreamChannel(private val flutterEngine: FlutterEngine) {
    fun registerStreamHandler(handler: EventChannel.StreamHandler) {
        EventChannel(flutterEngine.dartExecutor, "com.neu.apps/dialog").setStreamHandler(handler)
    }
}
