// Stand-in for Flutter's EventChannel (the Flutter embedding is not served): it sets its stream
// handler on the DartExecutor, whose listen plays Dart's subscription.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final DartExecutor messenger;
    private final String name;

    public EventChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setHandler(name, handler);
    }
}
