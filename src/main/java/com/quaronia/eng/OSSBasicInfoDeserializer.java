/*
 * Gson adapter that builds OSSBasicInfo from a JSON object of temporary credentials, reading each
 * field explicitly rather than by reflection.
 */
package com.quaronia.eng;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads the four credential fields by name; an absent field, or a null expiration, becomes null
 * instead of failing.
 */
public final class OSSBasicInfoDeserializer implements JsonDeserializer<OSSBasicInfo> {

    @Override
    public OSSBasicInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A top-level value that is not an object throws here; toOSSBasicInfo catches that and
        // returns null.
        JsonObject asJsonObject = json.getAsJsonObject();
        String str = null;
        JsonElement jsonElement = asJsonObject.get("accessKeyId");
        // Only expiration is checked for JSON null; an explicit null in any of these three makes
        // getAsString throw, which also ends in a null result from toOSSBasicInfo.
        String asString = jsonElement == null ? null : jsonElement.getAsString();
        JsonElement jsonElement2 = asJsonObject.get("accessKeySecret");
        String asString2 = jsonElement2 == null ? null : jsonElement2.getAsString();
        JsonElement jsonElement3 = asJsonObject.get("securityToken");
        String asString3 = jsonElement3 == null ? null : jsonElement3.getAsString();
        JsonElement jsonElement4 = asJsonObject.get("expiration");
        if (jsonElement4 != null && !jsonElement4.isJsonNull()) {
            str = jsonElement4.getAsString();
        }

        return new OSSBasicInfo(asString, asString2, asString3, str);
    }
}
