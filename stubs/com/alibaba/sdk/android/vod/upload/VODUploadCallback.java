// Replacement for the VOD upload SDK's callback: the events that the replacement client reports.
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;

public interface VODUploadCallback {
    void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message);

    void onUploadSucceed(UploadFileInfo uploadFileInfo, VodUploadResult vodUploadResult);

    void onUploadTokenExpired();
}
