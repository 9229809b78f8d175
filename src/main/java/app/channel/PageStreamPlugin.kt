package app.channel

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/**
 * The event channel on which Dart receives the pages to open.
 */
class PageStreamPlugin(private val flutterEngine: FlutterEngine) {
    fun setStreamHandler(handler: EventChannel.StreamHandler) {
        EventChannel(flutterEngine.dartExecutor, "com.neu.apps/page").setStreamHandler(handler)
    }
}
