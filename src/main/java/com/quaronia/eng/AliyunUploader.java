/*
 * Uploads a list of local files to an object-storage bucket through the VOD upload client and
 * reports per-file success, failures and overall completion to a delegate. initUploader stores the
 * bucket and key prefix and builds a callback. It then replaces any earlier client, initialises
 * the new one with temporary credentials and queues every path through startUpload. finishedList
 * is shared by the callback and stopUpload and counts files that succeeded; completion is reported
 * once its size equals the number of requested paths. Pause, resume and stop act on the current
 * client and do nothing before the first initUploader.
 */
package com.quaronia.eng;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.common.UploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AliyunUploader {

    private final Context context;

    /**
     * Defaults used when initUploader receives a null bucket or prefix; the endpoint can be
     * overridden through the oss.upload.endpoint system property.
     */
    private static final String BUCKET = "xiaobu-open";
    private static final String UPLOAD_POINT = "https://oss-cn-shenzhen.aliyuncs.com";
    private static final String UPLOAD_PRE = "task/les/";

    private VODUploadClient uploader;

    private AliyunUploaderDelegate delegate;

    private String bucketName = "";

    private String uploadPre = "";

    /**
     * Object keys of files that finished with SUCCESS status in the current run; initUploader and
     * stopUpload clear it so each run counts from zero.
     */
    private final List<String> finishedList;

    public AliyunUploader(Context context, AliyunUploaderDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        finishedList = new ArrayList<>();
    }

    /**
     * An empty list reports code 2 and queues nothing, so the client is never started for that
     * run.
     */
    private final void startUpload(List<String> list) {
        if (list.isEmpty()) {
            AliyunUploaderDelegate aliyunUploaderDelegate = delegate;
            if (aliyunUploaderDelegate != null) {
                aliyunUploaderDelegate.uploadFailed(2);
                return;
            }

            return;
        }

        for (String filePath : list) {
            File file = new File(filePath);
            // The key is the prefix plus the file's last path segment; for example, prefix "a/"
            // and path "/x/y.mp4" give "a/y.mp4", so two paths with the same file name map to the
            // same key.
            String object = uploadPre + file.getName();
            VODUploadClient vODUploadClient = uploader;
            if (vODUploadClient != null) {
                vODUploadClient.addFile(filePath, System.getProperty("oss.upload.endpoint", UPLOAD_POINT), bucketName, object);
            }
        }
        VODUploadClient vODUploadClient2 = uploader;
        if (vODUploadClient2 != null) {
            vODUploadClient2.start();
        }


    }

    /**
     * Pauses rather than stops, so the queued files stay with the client and resumeUpload can
     * continue them.
     */
    public final void cancelUpload() {
        VODUploadClient vODUploadClient = uploader;
        if (vODUploadClient != null) {
            vODUploadClient.pause();
        }

    }


    public final void initUploader(OSSBasicInfo info, List<String> urls, @Nullable String bucket, @Nullable String prefix) {
        // Only null selects the default; MainActivity passes "" for a missing argument, so in that
        // case the bucket and prefix are empty strings.
        bucketName = bucket == null ? BUCKET : bucket;
        uploadPre = prefix == null ? UPLOAD_PRE : prefix;
        finishedList.clear();
        VODUploadCallback callback = new VODUploadCallback() {

            public void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message) {
                AliyunUploaderDelegate aliyunUploaderDelegate = delegate;
                if (aliyunUploaderDelegate != null) {
                    // Every per-file failure reports code 3; the failed file is not added to
                    // finishedList.
                    aliyunUploaderDelegate.uploadFailed(3);
                }
            }


            public void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadProcess, long maxUploadProcess) {
            }

            public void onUploadSucceed(UploadFileInfo uploadFileInfo, VodUploadResult vodUploadResult) {
                // Only a SUCCESS status records the key and notifies the delegate; the completion
                // check below still runs either way.
                if (uploadFileInfo.getStatus() == UploadStateType.SUCCESS) {
                    List<String> list = finishedList;
                    String name = uploadFileInfo.getObject();
                    list.add(name);
                    AliyunUploaderDelegate aliyunUploaderDelegate = delegate;
                    if (aliyunUploaderDelegate != null) {
                        String name2 = uploadFileInfo.getObject();
                        aliyunUploaderDelegate.uploadSuccess(name2);
                    }
                }
                // For example, with three paths the third successful callback makes the size 3, so
                // uploadCompleted follows that file's uploadSuccess.
                if (finishedList.size() == urls.size()) {

                    AliyunUploaderDelegate aliyunUploaderDelegate2 = delegate;
                    if (aliyunUploaderDelegate2 != null) {
                        aliyunUploaderDelegate2.uploadCompleted();
                    }
                }
            }

            // Reports code 4 and leaves the client as it is; new credentials take another
            // initUploader call.
            public void onUploadTokenExpired() {
                Log.d("TAG", "token过期");
                AliyunUploaderDelegate aliyunUploaderDelegate = delegate;
                if (aliyunUploaderDelegate != null) {
                    aliyunUploaderDelegate.uploadFailed(4);
                }
            }


        };
        // Every call stops the previous client and replaces it in uploader with a new one.
        if (uploader != null) {
            uploader.stop();
        }
        VODUploadClientImpl client = new VODUploadClientImpl(context);
        uploader = client;
        // The region is set before init, and init must run before startUpload adds files and
        // starts the client.
        client.setRegion("cn-shenzhen");
        VODUploadClient vODUploadClient = uploader;
        if (vODUploadClient != null) {
            // Credentials come from OSSBasicInfo, and the callback above is bound to this client
            // only.
            vODUploadClient.init(info.getAccessKeyId(), info.getAccessKeySecret(), info.getSecurityToken(), info.getExpiration(), callback);

        }
        startUpload(urls);
    }

    public final void resumeUpload() {
        VODUploadClient vODUploadClient = uploader;
        if (vODUploadClient != null) {
            vODUploadClient.resume();
        }
    }

    /**
     * Besides stopping the client, clears the success count so a later run's completion check
     * starts from zero.
     */
    public final void stopUpload() {
        VODUploadClient vODUploadClient = uploader;
        if (vODUploadClient != null) {
            vODUploadClient.stop();
        }
        finishedList.clear();
    }
}
