/*
 * Parses the JSON strings that arrive over the method channels. Credentials become an OSSBasicInfo
 * through the custom deserializer, and a path list becomes a list of strings. Both methods swallow
 * parse errors, returning null or an empty list.
 */
package com.quaronia.eng;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import kotlin.collections.CollectionsKt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class OSSBasicInfoKt {

    public static final OSSBasicInfo toOSSBasicInfo(String str) {
        try {
            // A new Gson instance is built on each call; empty input parses to null, and any
            // exception also returns null.
            return new GsonBuilder().registerTypeAdapter(OSSBasicInfo.class, new OSSBasicInfoDeserializer()).create().fromJson(str, OSSBasicInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static final List<String> toYiCaiList(String str) {
        List<String> empty = CollectionsKt.emptyList();

        try {
            Type type = TypeToken.getParameterized(ArrayList.class, String.class).getType();
            List<String> list = new GsonBuilder().enableComplexMapKeySerialization().create().fromJson(str, type);
            // Empty input makes Gson return null, which becomes the shared empty list.
            return list != null ? list : empty;
        } catch (Exception e) {
            e.printStackTrace();
            return empty;
        }
    }
}
