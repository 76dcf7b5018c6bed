// Replacement for the VOD upload SDK's client (no registry here serves that SDK). It does the
// upload for real: each file goes to the OSS SDK's putObject, one after another, on a background
// thread, and the outcome goes to the callback.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.vod.upload.common.UploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.Deque;

public class VODUploadClientImpl implements VODUploadClient {
    private final Context context;

    private final Deque<UploadFileInfo> files = new ArrayDeque<>();

    private OSSStsTokenCredentialProvider credentialProvider;

    private String expiration;

    private VODUploadCallback callback;

    private String region;

    private boolean paused;

    private boolean running;

    public VODUploadClientImpl(Context context) {
        this.context = context;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public void init(String accessKeyId, String accessKeySecret, String securityToken, String expiration,
            VODUploadCallback callback) {
        this.credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        this.expiration = expiration;
        this.callback = callback;
    }

    @Override
    public synchronized void addFile(String filePath, String endpoint, String bucket, String object) {
        files.add(new UploadFileInfo(filePath, endpoint, bucket, object));
    }

    @Override
    public synchronized void start() {
        paused = false;
        if (!running && !files.isEmpty()) {
            running = true;
            new Thread(this::uploadAll).start();
        }
    }

    /** Holds the files that have not started; the one under way finishes. */
    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        start();
    }

    /** Drops the files that have not started. */
    @Override
    public synchronized void stop() {
        files.clear();
    }

    private void uploadAll() {
        UploadFileInfo info;
        while ((info = next()) != null) {
            if (tokenExpired()) {
                synchronized (this) {
                    files.addFirst(info);
                    running = false;
                }
                callback.onUploadTokenExpired();
                return;
            }
            upload(info);
        }
    }

    private synchronized UploadFileInfo next() {
        running = !paused && !files.isEmpty();
        return running ? files.poll() : null;
    }

    private boolean tokenExpired() {
        try {
            return expiration != null && Instant.parse(expiration).isBefore(Instant.now());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Progress is never reported while putObject runs, unlike the VOD upload SDK's client, whose
     * callback is told how many bytes of the current file have gone up.
     */
    private void upload(UploadFileInfo info) {
        info.setStatus(UploadStateType.UPLOADING);
        try {
            OSSClient client = new OSSClient(context, info.getEndpoint(), credentialProvider, new ClientConfiguration());
            client.setRegion(region);
            client.putObject(new PutObjectRequest(info.getBucket(), info.getObject(), info.getFilePath()));
            info.setStatus(UploadStateType.SUCCESS);
            callback.onUploadSucceed(info, new VodUploadResult());
        } catch (ClientException e) {
            info.setStatus(UploadStateType.FAILURE);
            callback.onUploadFailed(info, "ClientException", e.getMessage());
        } catch (ServiceException e) {
            info.setStatus(UploadStateType.FAILURE);
            callback.onUploadFailed(info, e.getErrorCode(), e.getRawMessage());
        }
    }
}
