// Replacement for the VOD upload SDK's upload states: those that the replacement client uses.
package com.alibaba.sdk.android.vod.upload.common;

public enum UploadStateType {
    INIT,
    UPLOADING,
    SUCCESS,
    FAILURE
}
