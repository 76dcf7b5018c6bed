/*
 * Turns downloader callbacks into events for whatever id currentDownloadId holds when the callback
 * runs. Completion uses type 1, pause 2, cancel 3 and failure 4.
 */
package com.quaronia.eng;

public final class MainActivityDownloadDelegate implements AliyunDownloaderDelegate {
    final MainActivity mainActivity;

    public MainActivityDownloadDelegate(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDownloadCompleted(String filePath) {
        MainActivity mainActivity2 = mainActivity;
        mainActivity2.sendEventMessage(mainActivity2.currentDownloadId, 1, filePath, "download success");
    }

    @Override
    public void onDownloadFailed(String errorDes, String message) {
        MainActivity mainActivity2 = mainActivity;
        // The error description goes in obj and the message is passed through unchanged.
        mainActivity2.sendEventMessage(mainActivity2.currentDownloadId, 4, errorDes, message);
    }

    @Override
    public void onCancel() {
        MainActivity mainActivity2 = mainActivity;
        // Cancel and pause carry a null obj, so Dart must accept null in that field.
        mainActivity2.sendEventMessage(mainActivity2.currentDownloadId, 3, null, "cancel download");
    }

    @Override
    public void onPauseDownload() {
        MainActivity mainActivity2 = mainActivity;
        mainActivity2.sendEventMessage(mainActivity2.currentDownloadId, 2, null, "download pause");
    }
}
