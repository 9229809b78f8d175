// Stand-in for the Flutter engine's DartExecutor (a host that no registry serves). The channels
// register their handlers here; the public methods below play the Dart side, for the start command
// and the tests: call a method on a channel, listen to an event channel, see what the app invokes.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor {
    /** One message that reached Dart: a value, an error (name is its code) or a call (name is the method). */
    public static final class Message {
        public final String name;
        public final Object value;
        public final boolean error;

        Message(String name, Object value, boolean error) {
            this.name = name;
            this.value = value;
            this.error = error;
        }

        @Override
        public String toString() {
            return error ? "error " + name + ": " + value : name == null ? String.valueOf(value) : name + " " + value;
        }
    }

    /** The replies to one call, or the events of one stream, in order of arrival. */
    public static final class Replies extends CopyOnWriteArrayList<Message> implements MethodChannel.Result, EventChannel.EventSink {
        @Override
        public void success(Object result) {
            add(new Message(null, result, false));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            add(new Message(errorCode, errorMessage, true));
        }

        @Override
        public void notImplemented() {
            add(new Message("NOT_IMPLEMENTED", null, true));
        }

        @Override
        public void endOfStream() {
        }
    }

    private final Map<String, Object> handlers = new LinkedHashMap<>();
    /** Each method the app invoked on Dart, with its arguments. */
    public final List<Message> invoked = new CopyOnWriteArrayList<>();

    public void setHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    public void receive(String method, Object arguments) {
        invoked.add(new Message(method, arguments, false));
    }

    /** The channels that have a handler, in the order they were set. */
    public Set<String> channels() {
        return handlers.keySet();
    }

    /** Dart's MethodChannel.invokeMethod: the answer arrives in the returned list, now or later. */
    public Replies call(String channel, String method, Object arguments) {
        Replies replies = new Replies();
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(new MethodCall(method, arguments), replies);
        return replies;
    }

    /** Dart's EventChannel.receiveBroadcastStream(arguments).listen: the events arrive in the list. */
    public Replies listen(String channel, Object arguments) {
        Replies events = new Replies();
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
        return events;
    }
}
