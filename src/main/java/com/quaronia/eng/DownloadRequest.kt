/*
 * Groups a download's source and head URLs, download and target paths, and optional callbacks kept
 * as mutable vars.
 */
package com.quaronia.eng

data class DownloadRequest(
    val sourceUrl: String,
    val headUrl: String,
    val downloadFilePath: String,
    val targetFilePath: String,
    var onProgress: ProgressCallback? = null,
    var onFailure: ErrorCallback? = null,
    var onTimeout: ErrorCallback? = null,
    var onSuccess: SuccessCallback? = null,
)
