/*
 * Checks the request-signing helpers: sorting parameters into a key=value string, the HMAC-SHA1
 * token format, verifying a token over the sorted parameters, and signing a timed download link.
 */
package cn.zalvavik.cystorage.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CyStorageUtilsTest {

    @Test
    public void sortsParametersByKeyWithUppercaseFirst() {
        Map<String, Object> params = new HashMap<>();
        params.put("b", 2);
        params.put("a", 1);
        params.put("B", null);
        // Keys sort in plain string order, where uppercase comes before lowercase, and a null
        // value prints as null.
        assertEquals("B=null&a=1&b=2", CyStorageUtils.getSortParametersValue(params));
        assertEquals("", CyStorageUtils.getSortParametersValue(new HashMap<>()));
    }

    @Test
    public void tokenIsUrlSafeHmacSha1WithPadding() {
        assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=", TokenEncrypt.create("The quick brown fox jumps over the lazy dog", "key"));
    }

    @Test
    public void authParamsAcceptsItsTokenAndRefusesAChange() {
        Map<String, Object> params = new HashMap<>();
        params.put("appKey", "k");
        params.put("expires", 123L);
        // The token covers the sorted parameters without the token itself, so changing the secret
        // or any value breaks it.
        params.put("token", TokenEncrypt.create("appKey=k&expires=123", "secret"));
        assertTrue(CyStorageUtils.authParams(params, "secret"));
        assertFalse(CyStorageUtils.authParams(params, "other"));
        params.put("expires", 124L);
        assertFalse(CyStorageUtils.authParams(params, "secret"));
    }

    @Test
    public void downloadUrlSignsEverythingBeforeItsToken() {
        long before = System.currentTimeMillis();
        String url = CyStorageUtils.authDownloadUrl("http://h/7", "k", "s", 60);
        assertTrue(url, url.matches("http://h/7\\?appKey=k&expires=\\d+&token=[A-Za-z0-9_=-]+"));
        String signed = url.substring(0, url.indexOf("&token="));
        assertEquals(TokenEncrypt.create(signed, "s"), url.substring(url.indexOf("&token=") + 7));
        long expires = Long.parseLong(signed.substring(signed.indexOf("expires=") + 8));
        // expires is in milliseconds: now plus 60 seconds, between the times taken before and
        // after the call.
        assertTrue(expires >= before + 60000 && expires <= System.currentTimeMillis() + 60000);
    }
}
