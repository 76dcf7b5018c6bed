/*
 * Calls the top-level parsers directly: toOSSBasicInfo gives null unless the text is a JSON object
 * and fills only the keys present, and toYiCaiList gives an empty list unless the text is a JSON
 * array.
 */
package com.quaronia.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class OSSBasicInfoKtTest {
    @Test
    public void credentialsMustBeAJsonObject() {
        assertNull(OSSBasicInfoKt.toOSSBasicInfo("[\"id\"]"));
        assertEquals("token", OSSBasicInfoKt.toOSSBasicInfo("{\"securityToken\":\"token\"}").getSecurityToken());
        assertEquals("id", OSSBasicInfoKt.toOSSBasicInfo("{\"accessKeyId\":\"id\",\"expiration\":null}").getAccessKeyId());
    }

    @Test
    public void urlsThatAreNotAJsonArrayGiveAnEmptyList() {
        assertEquals(List.of(), OSSBasicInfoKt.toYiCaiList("{\"a\":1}"));
        assertEquals(List.of("/a.mp4"), OSSBasicInfoKt.toYiCaiList("[\"/a.mp4\"]"));
    }
}
