// Replacement for the VOD upload SDK's result: the project reads nothing from it.
package com.alibaba.sdk.android.vod.upload.model;

public class VodUploadResult {
}
