// Replacement for the VOD upload SDK's client interface (no registry here serves that SDK): only
// the members that the project calls.
package com.alibaba.sdk.android.vod.upload;

public interface VODUploadClient {
    void init(String accessKeyId, String accessKeySecret, String securityToken, String expiration,
            VODUploadCallback callback);

    void addFile(String filePath, String endpoint, String bucket, String object);

    void start();

    void pause();

    void resume();

    void stop();
}
