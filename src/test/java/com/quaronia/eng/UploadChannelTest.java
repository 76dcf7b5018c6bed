/*
 * Runs the upload channel through DartSide against a fresh OssServer, writing source files into
 * the temporary root and reading stored objects back from data/lessons/task. The last test leaves
 * the channel out and drives AliyunUploader with its own delegate, so its outcome shows in local
 * variables, not in events.
 */
package com.quaronia.eng;

import static com.quaronia.eng.DartSide.OSS_INFO;
import static com.quaronia.eng.DartSide.UPLOAD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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
public class UploadChannelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OssServer server;

    private Path data;

    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data").toPath();
        server = DartSide.startServer(data, 0);
        dart = new DartSide();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The content names the file, so each source differs and a mix-up between objects fails the
     * byte comparisons.
     */
    private String file(String name) throws Exception {
        Path file = tmp.getRoot().toPath().resolve(name);
        Files.writeString(file, "bytes of " + name);
        return file.toString();
    }

    /**
     * paths become the JSON array sent as urls, [] when there are none; the id is always u, so
     * repeated calls share one events list.
     */
    private Object upload(String ossInfo, String... paths) {
        dart.call(UPLOAD, "init", "id", "u");
        assertTrue(dart.listen(UPLOAD, "u"));
        return dart.call(UPLOAD, "initOSSClient", "ossInfo", ossInfo, "urls", new Gson().toJson(paths),
                "bucketName", "lessons", "preName", "task/", "id", "u");
    }

    @Test
    public void filesAreStoredWithAnEventEachThenCompleted() throws Exception {
        Object reply = upload(OSS_INFO, file("a.mp4"), file("b.mp4"));

        assertEquals(Map.of("code", 0, "message", "start"), reply);
        // The single type 0 event comes last, after one event per file, as the key list shows.
        assertTrue(dart.await(events -> dart.count(0) == 1, 10_000));
        List<Object> keys = new ArrayList<>();
        dart.events.forEach(event -> keys.add(event.get("obj")));
        // Keys are preName plus file name, in the order given, and the closing event's obj is
        // empty.
        assertEquals(List.of("task/a.mp4", "task/b.mp4", ""), keys);
        for (String name : new String[] {"a.mp4", "b.mp4"}) {
            assertArrayEquals(Files.readAllBytes(tmp.getRoot().toPath().resolve(name)),
                    Files.readAllBytes(data.resolve("lessons/task").resolve(name)));
        }
    }

    @Test
    public void failuresGiveTheirTypes() throws Exception {
        upload(OSS_INFO);
        assertTrue(dart.await(events -> dart.count(2) == 1, 10_000));

        upload(OSS_INFO, tmp.getRoot() + "/missing.mp4");
        assertTrue(dart.await(events -> dart.count(3) == 1, 10_000));

        // An expiration in the past gives type 4.
        upload(OSS_INFO.replace("2099", "2001"), file("a.mp4"));
        assertTrue(dart.await(events -> dart.count(4) == 1, 10_000));
        // One event per call and no more: each await above passed on its first event of that type.
        assertEquals(3, dart.events.size());
    }

    @Test
    public void disposeEndsTheStream() throws Exception {
        upload(OSS_INFO, file("a.mp4"));
        assertEquals(Map.of("code", 0, "message", "success"), dart.call(UPLOAD, "dispose"));
        assertTrue(dart.ended);
    }

    @Test
    public void cancelThenResumeStillStoresEveryFile() throws Exception {
        List<String> stored = new ArrayList<>();
        // An array, since the anonymous delegate can only capture effectively final locals.
        boolean[] completed = {false};
        AliyunUploader uploader = new AliyunUploader(dart.activity, new AliyunUploaderDelegate() {
            @Override
            public void uploadSuccess(String name) {
                stored.add(name);
            }

            @Override
            public void uploadFailed(int code) {
            }

            @Override
            public void uploadCompleted() {
                completed[0] = true;
            }
        });
        List<String> paths = List.of(file("a.mp4"), file("b.mp4"), file("c.mp4"));

        uploader.initUploader(OSSBasicInfoKt.toOSSBasicInfo(OSS_INFO), paths, "lessons", "task/");
        // Cancels right after init and resumes half a second later; all three files must still be
        // stored.
        uploader.cancelUpload();
        Thread.sleep(500);
        uploader.resumeUpload();

        assertTrue(dart.await(events -> completed[0], 10_000));
        assertEquals(3, stored.size());
        // File.list counts names, so a file stored twice still counts once; stored.size checks the
        // callbacks instead.
        assertEquals(3, data.resolve("lessons/task").toFile().list().length);
    }
}
