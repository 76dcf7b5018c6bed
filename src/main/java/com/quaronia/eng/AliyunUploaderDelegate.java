/*
 * Callbacks for per-file upload success, failure with a code, and completion.
 */
package com.quaronia.eng;

import androidx.annotation.NonNull;

public interface AliyunUploaderDelegate {
    void uploadSuccess(@NonNull String name);

    void uploadFailed(int code);

    void uploadCompleted();
}
