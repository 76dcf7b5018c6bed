/*
 * Wraps a Flutter event channel so native code can push events without tracking listeners itself.
 * The stream handler keeps the sink when Dart starts listening and drops it on cancel. The three
 * forwarding methods then send through whatever sink is current at the time of the call.
 */
package com.quaronia.eng;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public final class BetterEventChannel {
    /**
     * Null until Dart listens and again after it cancels; each forwarder copies it to a local so
     * one null check covers the call.
     */
    private EventChannel.EventSink eventSink;

    private final EventChannel channel;

    public BetterEventChannel(BinaryMessenger messenger, String channelName) {
        EventChannel eventChannel = new EventChannel(messenger, channelName);
        this.channel = eventChannel;
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {

            public void onCancel(Object arguments) {
                eventSink = null;
            }


            public void onListen(Object arguments, EventChannel.EventSink sink) {
                eventSink = sink;
            }


        });
    }

    public final void endOfStream() {
        EventChannel.EventSink eventSink2 = eventSink;
        if (eventSink2 != null) {
            eventSink2.endOfStream();
        }
    }

    public final void error(String code, @Nullable String message, @Nullable Object details) {
        EventChannel.EventSink eventSink2 = eventSink;
        if (eventSink2 != null) {
            eventSink2.error(code, message, details);
        }
    }

    /**
     * Events sent while no listener is attached are dropped rather than queued.
     */
    public final void success(Object event) {
        EventChannel.EventSink eventSink2 = eventSink;
        if (eventSink2 != null) {
            eventSink2.success(event);
        }
    }
}
