/*
 * Callbacks a downloader uses to report a finished file path, a failure, a cancellation or a
 * pause.
 */
package com.quaronia.eng;

import androidx.annotation.NonNull;

public interface AliyunDownloaderDelegate {
    void onDownloadCompleted(@NonNull String filePath);

    void onDownloadFailed(@NonNull String errorDes, String message);

    void onCancel();

    void onPauseDownload();
}
