/*
 * Each instance builds its own MainActivity, so its messenger holds only that activity's handlers,
 * and its events, ended and print fields are its own. Tests call init, then listen, then the
 * method that starts a transfer, and wait for the typed events with await and count.
 */
package com.quaronia.eng;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import ossreplacement.OssServer;

/**
 * Plays the Dart app's part: starts MainActivity under Robolectric and talks to it through the
 * Flutter stand-in's messenger. Events arrive on the main looper, which await runs.
 */
final class DartSide {
    /**
     * Also the prefix of the download event channels, which listen names as this, then .events.,
     * then the id.
     */
    static final String DOWNLOAD = "com.aliyun.download";

    static final String UPLOAD = "com.aliyun.upload";

    /** STS credentials that expire in 2099. */
    static final String OSS_INFO = "{\"accessKeyId\":\"id\",\"accessKeySecret\":\"secret\","
            + "\"securityToken\":\"token\",\"expiration\":\"2099-01-01T00:00:00Z\"}";

    /**
     * setup runs onCreate, where FlutterActivity builds the engine and calls
     * configureFlutterEngine, so the handlers are in place once this field is set.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Must stay after activity, since Java runs field initializers in order and activity would
     * still be null here otherwise.
     */
    final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

    /**
     * Filled in arrival order by the sink from listen, across every id this instance listens on,
     * so tests can index it from 0.
     */
    final List<Map<String, Object>> events = new ArrayList<>();

    boolean ended;

    boolean print;

    /** Starts the OSS replacement server on the data folder and points both endpoints at it. */
    static OssServer startServer(Path data, int port) throws IOException {
        OssServer server = new OssServer(data, port);
        System.setProperty("oss.download.endpoint", server.endpoint());
        System.setProperty("oss.upload.endpoint", server.endpoint());
        return server;
    }

    /** Calls a method with arguments given as key, value, key, value... */
    Object call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keyValues needs an even length: an odd one throws on the last key, and a repeated key
        // keeps its later value.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Object reply = messenger.invokeMethod(channel, method, arguments);
        show(method + " -> " + (reply == BinaryMessenger.NOT_IMPLEMENTED ? "notImplemented" : reply));
        return reply;
    }

    /** Listens on the id's event channel; false when init has not opened it. */
    boolean listen(String channel, String id) {
        return messenger.listen(channel + ".events." + id, new EventChannel.EventSink() {
            @Override
            @SuppressWarnings("unchecked")
            public void success(Object event) {
                events.add((Map<String, Object>) event);
                show("event " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                show("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                ended = true;
                show("end of stream");
            }
        });
    }

    /** Runs the main looper until the events satisfy done or the time is up. */
    boolean await(Predicate<List<Map<String, Object>>> done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Delivers whatever is queued on the main looper before each test of done.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.test(events) || System.currentTimeMillis() > end) {
                return done.test(events);
            }
            Thread.sleep(20);
        }
    }

    long count(int type) {
        // A missing type, or one stored as another number class such as Long, never equals the
        // Integer and is not counted.
        return events.stream().filter(e -> Integer.valueOf(type).equals(e.get("type"))).count();
    }

    private void show(String line) {
        if (print) {
            System.out.println(line);
        }
    }
}
