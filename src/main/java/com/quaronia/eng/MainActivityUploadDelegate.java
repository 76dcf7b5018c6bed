/*
 * Turns uploader callbacks into events for currentUploadId. Each finished file sends type 1 with
 * its object key, a failure sends the uploader's code (2, 3 or 4) as the type, and completion
 * sends type 0.
 */
package com.quaronia.eng;

import androidx.annotation.NonNull;

public final class MainActivityUploadDelegate implements AliyunUploaderDelegate {
    final MainActivity mainActivity;

    public MainActivityUploadDelegate(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void uploadSuccess(@NonNull String name) {
        MainActivity mainActivity2 = mainActivity;
        mainActivity2.sendEventMessage(mainActivity2.currentUploadId, 1, name, "upload success");
    }

    @Override
    public void uploadFailed(int code) {
        MainActivity mainActivity2 = mainActivity;
        // The failure code is used directly as the event type, with an empty obj.
        mainActivity2.sendEventMessage(mainActivity2.currentUploadId, code, "", "upload failed");
    }

    @Override
    public void uploadCompleted() {
        MainActivity mainActivity2 = mainActivity;
        mainActivity2.sendEventMessage(mainActivity2.currentUploadId, 0, "", "upload completed");
    }
}
