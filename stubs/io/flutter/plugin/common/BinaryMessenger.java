// Stand-in for the Flutter engine's messenger. The channels register their handlers here, and a
// caller that plays the Dart side calls a method on a channel or listens on an event channel.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** What invokeMethod returns when the handler answers notImplemented. */
    public static final Object NOT_IMPLEMENTED = new Object();

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();

    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    /** Dart side: calls the method and returns its reply, or null when nothing replies. */
    public Object invokeMethod(String channel, String method, Map<String, Object> arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            return null;
        }
        Object[] reply = {null};
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // Only a reply given inside onMethodCall is returned; a later one from another thread is
        // dropped, whereas Flutter delivers the reply whenever it is sent.
        return reply[0];
    }

    /** Dart side: listens on an event channel; false when nothing serves that channel. */
    public boolean listen(String channel, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(null, sink);
        }
        return handler != null;
    }
}
