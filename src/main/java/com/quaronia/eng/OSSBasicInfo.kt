/*
 * Gson-mapped credential fields plus an expiration string, with each JSON key equal to its
 * property name and every field nullable, defaulting to null.
 */
package com.quaronia.eng

import com.google.gson.annotations.SerializedName

data class OSSBasicInfo(
    @SerializedName("accessKeyId")
    var accessKeyId: String? = null,

    @SerializedName("accessKeySecret")
    var accessKeySecret: String? = null,

    @SerializedName("securityToken")
    var securityToken: String? = null,

    @SerializedName("expiration")
    var expiration: String? = null
)
