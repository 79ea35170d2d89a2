/*
 * Runs the ServerBuilder from CyStorgesSDK.buildServerOptions against the local server that
 * StandIn launches, covering the before, upload and after request chain, download links, file
 * queries, refusals and expired signatures. Each test gets a fresh ServerOption from setUp. Some
 * results are read back through the static CyStorage API, which StandIn.start points at the same
 * server, and files from earlier tests stay stored there.
 */
package cn.zalvavik.cystorage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.zalvavik.cystorage.sdk.exception.CyStorgesSdkException;
import cn.zalvavik.cystorage.sdk.models.ConvertsInfo;
import cn.zalvavik.cystorage.sdk.models.FileInfo;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class ServerBuilderTest {
    private ServerOption option;
    private File file;

    @Before
    public void setUp() throws Exception {
        option = new ServerOption();
        // StandIn.start returns the bare host, so the slash is added here.
        option.setServiceUrl(StandIn.start() + "/");
        option.setAppKey(StandIn.APP_KEY);
        option.setAppSecret(StandIn.APP_SECRET);
        file = StandIn.file("builder.txt", "built by the builder");
    }

    private HashMap<String, Object> filePath(String path) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filePath", path);
        // A null-valued entry rides along with filePath, so every before-request in these tests
        // carries one.
        params.put("unset", null);
        return params;
    }

    /**
     * The three steps run in order: a before-request with the file's path, an upload of that same
     * path, then an after-request with no parameters. Because that last request names no convType,
     * the local server records a conversion of type 32 for the file.
     */
    private FileInfo upload(ServerBuilder builder) throws CyStorgesSdkException {
        return builder.buildServerBeforeRequest(filePath(file.getPath())).upload(file.getPath())
                .buildServerAfterRequest(new HashMap<String, Object>()).asFileInfo();
    }

    @Test
    public void uploadFlowStoresTheFileAndStartsTheAfterConversion() throws Exception {
        ServerBuilder builder = CyStorgesSDK.buildServerOptions(option);
        FileInfo info = upload(builder);
        assertEquals("builder.txt", info.getFilename());
        assertEquals(StandIn.md5("built by the builder"), CyStorage.apis().getFile(info.getContextId()).getMd5());
        ConvertsInfo converts = builder.listConverts(info.getContextId(), 1, 10);
        assertEquals(1, converts.getTotal());
        assertEquals(32, builder.getConvert(converts.getConverts().get(0).getConvId()).getConvType());
    }

    @Test
    public void beforeInfoAlone() throws Exception {
        String contextId = CyStorgesSDK.buildServerOptions(option).buildServerBeforeRequest(filePath("/x/alone.txt")).asBeforeInfo().getContextId();
        // The local server keeps only the text after the last slash or backslash as the file name,
        // so /x/alone.txt becomes alone.txt.
        assertEquals("alone.txt", CyStorage.apis().getFile(contextId).getFilename());
    }

    @Test
    public void downloadLinkGivesTheFileBytes() throws Exception {
        ServerBuilder builder = CyStorgesSDK.buildServerOptions(option);
        String contextId = upload(builder).getContextId();
        String first = builder.download(contextId, 60);
        assertTrue(first, first.matches(".*/" + contextId + "\\?appKey=" + StandIn.APP_KEY + "&expires=\\d+&token=[^&]+"));
        assertEquals("built by the builder", StandIn.read(new URL(first).openStream()));
        file = StandIn.file("\u00dcber sicht.csv", "a;b");
        String link = builder.download(upload(builder).getContextId(), 60);
        // Rebuilding the link from its part after http: and taking URI.toASCIIString
        // percent-encodes anything that may not appear raw in a URL. This upload's name holds a
        // non-ASCII letter and a space.
        assertEquals("a;b", StandIn.read(new URL(new URI("http", link.substring(5), null).toASCIIString()).openStream()));
    }

    @Test
    public void builderCallsReturnWhatTheServiceHolds() throws Exception {
        ServerBuilder builder = CyStorgesSDK.buildServerOptions(option);
        file = StandIn.file("held.txt", "held by the service");
        FileInfo info = upload(builder);
        // No other test uploads this content, so the first stored file with its MD5 is the one
        // just uploaded.
        assertEquals(info.getContextId(), builder.check(info.getMd5()).getContextId());
        assertEquals(info.getLength(), builder.getFile(info.getContextId()).getLength());
        // The count is at least one, since the shared server also keeps other tests' files.
        assertTrue(builder.listFiles(1, 1000).getTotal() >= 1);
        assertTrue(builder.deleteFile(info.getContextId()).isResult());
        // After the delete, the builder gives null for the id instead of throwing.
        assertNull(builder.getFile(info.getContextId()));
    }

    @Test
    public void builderRefusesMissingSettingsAndInput() throws Exception {
        ServerOption noSecret = new ServerOption();
        noSecret.setServiceUrl("127.0.0.1:1");
        noSecret.setAppKey("k");
        // Each call lacks one thing: the app secret, the before-request, an existing file, or the
        // filePath parameter.
        Call[] calls = {
            () -> upload(CyStorgesSDK.buildServerOptions(noSecret)),
            () -> CyStorgesSDK.buildServerOptions(option).upload(file.getPath()).asFileInfo(),
            () -> CyStorgesSDK.buildServerOptions(option).buildServerBeforeRequest(filePath("a")).upload(file.getPath() + ".missing").asFileInfo(),
            () -> CyStorgesSDK.buildServerOptions(option).buildServerBeforeRequest(new HashMap<String, Object>()).asBeforeInfo()
        };
        for (int i = 0; i < calls.length; i++) {
            try {
                calls[i].run();
                fail("call " + i + " was not refused");
            } catch (CyStorgesSdkException expected) {
                // refused before any request
            }
        }
    }

    /**
     * Works like Runnable, but run may throw CyStorgesSdkException, which the calls above declare.
     */
    private interface Call {
        void run() throws CyStorgesSdkException;
    }

    @Test
    public void negativeDurationRequestsAreRefusedAsExpired() throws Exception {
        // A negative duration is expected to make each request count as expired, and upload and
        // check then return null instead of throwing.
        option.setDuration(-10);
        ServerBuilder builder = CyStorgesSDK.buildServerOptions(option);
        assertNull(upload(builder));
        assertNull(builder.check(StandIn.md5("built by the builder")));
    }
}
