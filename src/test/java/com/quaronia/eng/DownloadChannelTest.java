/*
 * Runs the download channel end to end: each test serves objects from data/books through a fresh
 * OssServer, calls init and initOSSClient through a new DartSide, and checks the replies and typed
 * events. Type 1 events carry a saved file's path in obj, and type 4 events carry a failure
 * message.
 */
package com.quaronia.eng;

import static com.quaronia.eng.DartSide.DOWNLOAD;
import static com.quaronia.eng.DartSide.OSS_INFO;
import static com.quaronia.eng.DartSide.UPLOAD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ossreplacement.OssServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadChannelTest {
    /**
     * Compared with equals, so a reply must be a map with exactly these two entries and an Integer
     * code.
     */
    private static final Map<String, Object> START = Map.of("code", 0, "message", "start");

    private static final Map<String, Object> SUCCESS = Map.of("code", 0, "message", "success");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OssServer server;

    private Path data;

    private String folder;

    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data").toPath();
        folder = tmp.newFolder("out").getPath();
        // Port 0 lets the system pick a free port; startServer also sets both endpoint properties,
        // which the next setUp overwrites.
        server = DartSide.startServer(data, 0);
        dart = new DartSide();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * store("audio/a.mp3", ...) writes data/books/audio/a.mp3, the object that bucket books and a
     * URL path of /audio/a.mp3 refer to.
     */
    private void store(String key, String content) throws Exception {
        Path file = data.resolve("books").resolve(key);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Always uses id a, so a second call re-inits a and listens again, and its events join the
     * same list.
     */
    private Object download(String urls, String folderPath) {
        dart.call(DOWNLOAD, "init", "id", "a");
        assertTrue(dart.listen(DOWNLOAD, "a"));
        return dart.call(DOWNLOAD, "initOSSClient", "ossInfo", OSS_INFO, "urls", urls, "bucketName", "books",
                "folderPath", folderPath, "id", "a");
    }

    @Test
    public void appStartsAndInitOpensEachChannelsEvents() {
        assertEquals(SUCCESS, dart.call(DOWNLOAD, "init", "id", "d"));
        assertEquals(SUCCESS, dart.call(UPLOAD, "init", "id", "u"));
        assertTrue(dart.listen(DOWNLOAD, "d"));
        assertTrue(dart.listen(UPLOAD, "u"));
        assertFalse(dart.listen(DOWNLOAD, "u"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, dart.call(DOWNLOAD, "pause"));
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, dart.call(UPLOAD, "pause"));
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, dart.call(UPLOAD, "stop"));
    }

    @Test
    public void objectsArriveInTheFolderWithAnEventEach() throws Exception {
        store("audio/a.mp3", "first object");
        store("audio/b.mp3", "second object");
        Object reply = download("[\"http://books.example/audio/a.mp3\",\"http://books.example/audio/b.mp3\"]", folder);

        assertEquals(START, reply);
        assertTrue(dart.await(events -> dart.count(1) == 2, 10_000));
        for (Map<String, Object> event : dart.events) {
            // Each saved path must sit directly in folder and hold the same bytes as the served
            // object of that file name.
            Path path = Path.of((String) event.get("obj"));
            assertEquals(folder, path.getParent().toString());
            assertArrayEquals(Files.readAllBytes(data.resolve("books/audio").resolve(path.getFileName())),
                    Files.readAllBytes(path));
        }
        // File.list gives no set order, hence the sort; exactly two names means no temporary file
        // is left beside them.
        String[] names = new File(folder).list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, names);
    }

    @Test
    public void failuresGiveType4() throws Exception {
        // A missing object gives an HTTP 404, and obj holds "HTTP 404", the same text
        // DownloadService builds from the status code.
        download("[\"http://books.example/audio/missing.mp3\"]", folder);
        assertTrue(dart.await(events -> dart.count(4) == 1, 10_000));
        assertEquals("HTTP 404", dart.events.get(0).get("obj"));

        // No await: the events for the empty list and the missing folder are already in events
        // when initOSSClient returns, at 1 and 2.
        download("[]", folder);
        assertEquals("下载资源为空", dart.events.get(1).get("obj"));

        download("[\"http://books.example/audio/a.mp3\"]", folder + "/none");
        assertEquals("下载路劲不存在，请重试", dart.events.get(2).get("obj"));

        // Failed tasks leave the pool, so the sixth URL still starts.
        store("audio/a.mp3", "first object");
        download("[\"http://books.example/audio/m1.mp3\",\"http://books.example/audio/m2.mp3\","
                + "\"http://books.example/audio/m3.mp3\",\"http://books.example/audio/m4.mp3\","
                + "\"http://books.example/audio/m5.mp3\",\"http://books.example/audio/a.mp3\"]", folder);
        // Three earlier failures plus the five missing objects give 8 type 4 events; a.mp3 gives
        // the one type 1.
        assertTrue(dart.await(events -> dart.count(1) == 1 && dart.count(4) == 8, 10_000));
    }

    @Test
    public void retriesUsedUpGiveType4() throws Exception {
        // The socket closes before the download starts, so the port is free and connections to it
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("oss.download.endpoint", "http://127.0.0.1:" + closed.getLocalPort());
        }
        download("[\"http://books.example/audio/a.mp3\"]", folder);
        assertTrue(dart.await(events -> dart.count(4) == 1, 10_000));
        assertEquals("当前网络不佳，请检查网络", dart.events.get(0).get("obj"));
    }

    @Test
    public void credentialsThatDoNotParseGiveCode1() {
        Map<String, Object> error = Map.of("code", 1, "message", "init oss error");
        dart.call(DOWNLOAD, "init", "id", "a");
        dart.call(UPLOAD, "init", "id", "b");
        // Neither call gets as far as bucketName or folderPath: text that is not a JSON object
        // already gives code 1.
        assertEquals(error, dart.call(DOWNLOAD, "initOSSClient", "ossInfo", "not json", "urls", "[]", "id", "a"));
        assertEquals(error, dart.call(UPLOAD, "initOSSClient", "ossInfo", "[1]", "urls", "[]", "id", "b"));
    }

    @Test
    public void stopEndsTheTransfersAndTheStream() throws Exception {
        store("audio/a.mp3", "first object");
        download("[\"http://books.example/audio/a.mp3\"]", folder);
        // The transfer finishes while the main looper waits, so only its rename is still to come.
        Thread.sleep(500);
        assertEquals(SUCCESS, dart.call(DOWNLOAD, "stop"));

        assertTrue(dart.ended);
        // done never passes, so the looper is idled for the whole second and anything queued
        // before stop would surface.
        dart.await(events -> false, 1_000);
        assertTrue(dart.events.isEmpty());
        // The finished transfer was neither reported nor left in folder.
        assertEquals(0, new File(folder).list().length);

        dart.ended = false;
        download("[\"http://books.example/audio/a.mp3\"]", folder);
        assertEquals(SUCCESS, dart.call(DOWNLOAD, "dispose"));
        assertTrue(dart.ended);
    }
}
