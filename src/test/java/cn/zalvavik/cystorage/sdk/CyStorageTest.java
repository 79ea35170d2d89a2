/*
 * Checks CyStorage's static setters. setHost normalises the value it stores under Option.HOST,
 * while an empty host or app key, a null app secret and a negative duration each throw
 * CyStorageException.
 */
package cn.zalvavik.cystorage.sdk;

import static org.junit.Assert.assertEquals;

import cn.zalvavik.cystorage.sdk.enums.Option;
import cn.zalvavik.cystorage.sdk.exception.CyStorageException;

import org.junit.Test;

public class CyStorageTest {

    @Test
    public void hostGetsSchemeAndLosesTrailingSlash() {
        new CyStorage(); // loads the class, which seeds the default options saved below
        String host = (String) Options.getOption(Option.HOST);
        try {
            CyStorage.setHost("example.org:8080/");
            assertEquals("http://example.org:8080", Options.getOption(Option.HOST));
            CyStorage.setHost("https://example.org");
            assertEquals("https://example.org", Options.getOption(Option.HOST));
        } finally {
            // Options are process-wide, so the saved host is put back for later tests.
            Options.setOption(Option.HOST, host);
        }
    }

    @Test(expected = CyStorageException.class)
    public void emptyHostIsRefused() {
        CyStorage.setHost("");
    }

    @Test(expected = CyStorageException.class)
    public void emptyAppKeyIsRefused() {
        CyStorage.setAppKey("");
    }

    @Test(expected = CyStorageException.class)
    public void nullAppSecretIsRefused() {
        CyStorage.setAppSecret(null);
    }

    @Test(expected = CyStorageException.class)
    public void negativeDurationIsRefused() {
        CyStorage.setDuration(-1);
    }
}
