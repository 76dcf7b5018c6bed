/*
 * Bridges two Flutter method channels, one for downloads and one for uploads, to the native
 * downloader and uploader. An "init" call registers an event channel for an id and creates the
 * worker the first time. "initOSSClient" parses credentials and a JSON list of paths, records the
 * id as current and starts the job; "stop" or "dispose" ends the job, closes that id's stream and
 * removes it. Worker callbacks pass through the delegate classes into sendEventMessage, which
 * looks up the channel for the current id on the UI thread. Handled calls reply with a success map
 * carrying code 0 or 1 rather than a Flutter error.
 */
package com.quaronia.eng;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends FlutterActivity {
    private MethodChannel downloadMethod;

    private MethodChannel uploadMethod;

    private AliyunDownloader downloader;

    private AliyunUploader uploader;

    /**
     * Makes sure a repeated "init" call, for example for another id, does not build a second
     * uploader; later calls only add an event channel. initDownload does the same for the
     * downloader.
     */
    private boolean initUpload = true;

    private boolean initDownload = true;

    /**
     * Id whose channel receives upload events. initOSSClient sets it and the delegate reads it at
     * callback time, so events go to the id that started the latest job.
     */
    String currentUploadId = "";

    String currentDownloadId = "";

    /**
     * Event channels keyed by the id given to "init"; upload and download share this map, so the
     * same id registered on both sides keeps only the later entry.
     */
    private final Map<String, BetterEventChannel> betterEvents = new HashMap<>();

    private final void downloadConfig(final FlutterEngine flutterEngine) {
        downloadMethod.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
                handleDownloadCall(MainActivity.this, flutterEngine, call, result);
            }
        });
    }

    /**
     * Hops to the UI thread so every EventSink call runs on the main thread, where Flutter
     * platform channels expect it, whatever thread the delegate callback came from.
     */
    final void sendEventMessage(final String id, final int type, final String obj, final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {

                postEventMessage(MainActivity.this, id, type, obj, message);
            }
        });
    }

    /**
     * Sends a map with keys type, obj and message; if no channel is registered for the id, for
     * example after dispose removed it, the event is dropped.
     */
    private static final void postEventMessage(MainActivity this$0, String id, int type, String obj, String message) {
        BetterEventChannel betterEventChannel = this$0.betterEvents.get(id);
        if (betterEventChannel != null) {
            betterEventChannel.success(MapsKt.mapOf(new Pair("type", type), new Pair("obj", obj), new Pair("message", message)));
        }

    }

    private final void uploadConfig(final FlutterEngine flutterEngine) {
        uploadMethod.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
                handleUploadCall(MainActivity.this, flutterEngine, call, result);
            }
        });
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Both channels use the engine's messenger, and their handlers are attached here during
        // engine setup, before Dart can call them.
        this.downloadMethod = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.aliyun.download");
        this.uploadMethod = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.aliyun.upload");
        downloadConfig(flutterEngine);
        uploadConfig(flutterEngine);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Log.d("TAG", "objetc===>onCreate");
    }

    private static final void handleDownloadCall(MainActivity this$0, FlutterEngine flutterEngine, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        String id = "main";
        if (method == null) {
            result.notImplemented();
            return;
        }
        // Switches on the string hash and then confirms with equals, so a different name with a
        // colliding hash still ends in notImplemented.
        switch (method.hashCode()) {
            case -211537782:
                if (method.equals("initOSSClient")) {
                    // Missing arguments become empty strings; an empty ossInfo parses to null and
                    // produces the code 1 reply below.
                    String ossInfo = call.argument("ossInfo");
                    if (ossInfo == null) {
                        ossInfo = "";
                    }
                    OSSBasicInfo oSSBasicInfo = OSSBasicInfoKt.toOSSBasicInfo(ossInfo);
                    String urls = call.argument("urls");
                    if (urls == null) {
                        urls = "";
                    }
                    // urls is a JSON array of strings; empty or unparsable text gives an empty
                    // list, which makes the worker report a failure.
                    List<String> yiCaiList = OSSBasicInfoKt.toYiCaiList(urls);
                    String bucketName = call.argument("bucketName");
                    if (bucketName == null) {
                        bucketName = "";
                    }
                    String folderPath = call.argument("folderPath");
                    if (folderPath == null) {
                        folderPath = "";
                    }
                    String idArgument = call.argument("id");
                    if (idArgument != null) {
                        id = idArgument;
                    }
                    // Set before validation, so even a rejected request redirects later download
                    // events to this id.
                    this$0.currentDownloadId = id;
                    if (oSSBasicInfo == null) {
                        result.success(MapsKt.mapOf(new Pair("code", 1), new Pair("message", "init oss error")));
                        return;
                    } else {
                        // The reply is sent before the download starts, so Dart gets "start"
                        // immediately and learns the outcome on the event channel. downloader is
                        // only assigned by "init", so "init" must come first.
                        result.success(MapsKt.mapOf(new Pair("code", 0), new Pair("message", "start")));
                        this$0.downloader.initOSSClient(oSSBasicInfo, yiCaiList, bucketName, folderPath);
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 3237136:
                if (method.equals("init")) {
                    try {
                        String channelId = call.argument("id");
                        if (channelId == null) {
                            channelId = "main";
                        }
                        // The channel name is the prefix plus the id; for example, id "a1" gives
                        // com.aliyun.download.events.a1, which is what the Dart side must listen
                        // on.
                        this$0.betterEvents.put(channelId, new BetterEventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.aliyun.download.events.".concat(channelId)));
                        if (this$0.initDownload) {
                            this$0.initDownload = false;
                            this$0.downloader = new AliyunDownloader(this$0, new MainActivityDownloadDelegate(this$0));
                        }
                        result.success(MapsKt.mapOf(new Pair("code", 0), new Pair("message", "success")));
                        return;
                    } catch (Exception e) {
                        // A failure here is still reported through result.success, with code 1 in
                        // the map.
                        result.success(MapsKt.mapOf(new Pair("code", 1), new Pair("message", "init error")));
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 3540994:
                if (method.equals("stop")) {
                    // "stop" destroys the downloader while "dispose" only cancels its task; both
                    // then end and remove the current id's stream.
                    this$0.downloader.destroy();
                    // The stream is ended before it is removed so the Dart listener sees the
                    // close; any later events for this id are dropped by postEventMessage.
                    BetterEventChannel betterEventChannel = this$0.betterEvents.get(this$0.currentDownloadId);
                    if (betterEventChannel != null) {
                        betterEventChannel.endOfStream();
                    }
                    this$0.betterEvents.remove(this$0.currentDownloadId);
                    result.success(MapsKt.mapOf(new Pair("code", 0), new Pair("message", "success")));
                    return;
                }
                result.notImplemented();
                return;
            case 1671767583:
                if (method.equals("dispose")) {
                    this$0.downloader.cancelTask();
                    BetterEventChannel betterEventChannel2 = this$0.betterEvents.get(this$0.currentDownloadId);
                    if (betterEventChannel2 != null) {
                        betterEventChannel2.endOfStream();
                    }
                    this$0.betterEvents.remove(this$0.currentDownloadId);
                    result.success(MapsKt.mapOf(new Pair("code", 0), new Pair("message", "success")));
                    return;
                }
                result.notImplemented();
                return;
            default:
                result.notImplemented();
                return;
        }
    }

    private static final void handleUploadCall(MainActivity this$0, FlutterEngine flutterEngine, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        String id = "main";
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method.hashCode()) {
            case -211537782:
                if (method.equals("initOSSClient")) {
                    String ossInfo = call.argument("ossInfo");
                    if (ossInfo == null) {
                        ossInfo = "";
                    }
                    OSSBasicInfo oSSBasicInfo = OSSBasicInfoKt.toOSSBasicInfo(ossInfo);
                    String urls = call.argument("urls");
                    if (urls == null) {
                        urls = "";
                    }
                    List<String> yiCaiList = OSSBasicInfoKt.toYiCaiList(urls);
                    String bucketName = call.argument("bucketName");
                    if (bucketName == null) {
                        bucketName = "";
                    }
                    String preName = call.argument("preName");
                    if (preName == null) {
                        preName = "";
                    }
                    String idArgument = call.argument("id");
                    if (idArgument != null) {
                        id = idArgument;
                    }
                    // As with downloads, the id is recorded even when the credentials fail to
                    // parse.
                    this$0.currentUploadId = id;
                    if (oSSBasicInfo == null) {
                        result.success(MapsKt.mapOf(new Pair("code", 1), new Pair("message", "init oss error")));
                        return;
                    } else {
                        // The uploader must already exist from "init". Missing bucketName or
                        // preName arrive as "", not null, so AliyunUploader's defaults are not
                        // applied.
                        result.success(MapsKt.mapOf(new Pair("code", 0), new Pair("message", "start")));
                        this$0.uploader.initUploader(oSSBasicInfo, yiCaiList, bucketName, preName);
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 3237136:
                if (method.equals("init")) {
                    try {
                        String channelId = call.argument("id");
                        if (channelId == null) {
                            channelId = "main";
                        }
                        // The upload channel name uses its own prefix; for example, id "a1" gives
                        // com.aliyun.upload.events.a1.
                        this$0.betterEvents.put(channelId, new BetterEventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.aliyun.upload.events.".concat(channelId)));
                        if (this$0.initUpload) {
                            this$0.initUpload = false;
                            this$0.uploader = new AliyunUploader(this$0, new MainActivityUploadDelegate(this$0));
                        }
                        result.success(MapsKt.mapOf(new Pair("code", 0), new Pair("message", "success")));
                        return;
                    } catch (Exception e) {
                        result.success(MapsKt.mapOf(new Pair("code", 1), new Pair("message", "init error")));
                        return;
                    }
                }
                result.notImplemented();
                return;
            // Uploads have no "stop" case; "dispose" stops the uploader and clears its success
            // count before closing the stream.
            case 1671767583:
                if (method.equals("dispose")) {
                    this$0.uploader.stopUpload();
                    BetterEventChannel betterEventChannel = this$0.betterEvents.get(this$0.currentUploadId);
                    if (betterEventChannel != null) {
                        betterEventChannel.endOfStream();
                    }
                    this$0.betterEvents.remove(this$0.currentUploadId);
                    result.success(MapsKt.mapOf(new Pair("code", 0), new Pair("message", "success")));
                    return;
                }
                result.notImplemented();
                return;
            default:
                result.notImplemented();
                return;
        }
    }
}
