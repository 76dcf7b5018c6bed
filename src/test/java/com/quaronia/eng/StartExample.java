/*
 * Every setting is a system property with a default: data folder target/oss-data, port 0, id main,
 * urls [] and 30 seconds. An unset ossInfo, bucketName, folderPath or preName goes to the channel
 * as null.
 */
package com.quaronia.eng;

import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ossreplacement.OssServer;

/**
 * The README's start, left out of the test run. It starts the OSS replacement server on a loopback
 * port, brings up MainActivity under Robolectric and plays the Dart app's part: init, then
 * initOSSClient (or -Dmethod) on the channel named by -Dchannel, with the arguments given as -D
 * properties. It prints each reply and event, and ends with the transfer or after -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Path data = Path.of(System.getProperty("data", "target/oss-data")).toAbsolutePath();
        try (OssServer server = DartSide.startServer(data, Integer.getInteger("port", 0))) {
            System.out.println("OSS replacement server at " + server.endpoint() + " serving " + data);
            boolean upload = "upload".equals(System.getProperty("channel"));
            String channel = upload ? DartSide.UPLOAD : DartSide.DOWNLOAD;
            String id = System.getProperty("id", "main");
            String urls = System.getProperty("urls", "[]");
            // At least 1, so an empty URL list still waits for one ending event; three URLs give
            // 3.
            int files = Math.max(1, OSSBasicInfoKt.toYiCaiList(urls).size());
            DartSide dart = new DartSide();
            dart.print = true;

            dart.call(channel, "init", "id", id);
            dart.listen(channel, id);
            Object reply = dart.call(channel, System.getProperty("method", "initOSSClient"),
                    "ossInfo", System.getProperty("ossInfo"), "urls", urls,
                    "bucketName", System.getProperty("bucketName"), "folderPath", System.getProperty("folderPath"),
                    "preName", System.getProperty("preName"), "id", id);
            // Only a start reply means a transfer runs; any other reply ends the run at once.
            if (Map.of("code", 0, "message", "start").equals(reply)) {
                // An upload ends on any type 0, 2 or 4 event, or once a type 3 has come and types
                // 1 and 3 together reach files, so two files with one of each end it. A download
                // ends when types 1 and 4 reach files. The seconds times 1000L stays a long: 30
                // gives 30,000 ms.
                boolean ended = dart.await(events -> upload
                        ? dart.count(0) + dart.count(2) + dart.count(4) > 0
                                || dart.count(3) > 0 && dart.count(1) + dart.count(3) >= files
                        : dart.count(1) + dart.count(4) >= files, Integer.getInteger("seconds", 30) * 1000L);
                System.out.println(ended ? "transfer ended" : "time limit reached");
            }
        }
    }
}
