/*
 * Exercises the file API end to end against the host that StandIn.start returns. It covers uploads
 * in one call, into a registered context and in chunks, then lookup, listing, deletion, zip
 * download, metadata, signed links and refusals. Files come from StandIn.file with known text, so
 * the expected lengths and md5 values follow from that text. Process-wide settings and per-thread
 * LogContext values that a test changes are restored in finally blocks, so later tests see the
 * usual key and secret.
 */
package cn.zalvavik.cystorage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.zalvavik.cystorage.sdk.exception.CyStorageException;
import cn.zalvavik.cystorage.sdk.models.BeforeInfo;
import cn.zalvavik.cystorage.sdk.models.CheckInfo;
import cn.zalvavik.cystorage.sdk.models.ChunkProInfo;
import cn.zalvavik.cystorage.sdk.models.FileInfo;
import cn.zalvavik.cystorage.sdk.models.FileInfoWithToken;
import cn.zalvavik.cystorage.sdk.models.FilesInfo;
import cn.zalvavik.cystorage.sdk.models.NetFileInfo;
import cn.zalvavik.cystorage.sdk.models.PrepareInfo;
import cn.zalvavik.cystorage.sdk.utils.CyStorageUtils;
import cn.zalvavik.cystorage.sdk.utils.LogContext;
import cn.zalvavik.cystorage.sdk.utils.TokenEncrypt;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FilesApiTest {
    private String host;
    private CyStorageAPI api;

    @Before
    public void setUp() throws Exception {
        // host is kept for building signed download links; the api is fetched from CyStorage.apis
        // before each test.
        host = StandIn.start();
        api = CyStorage.apis();
    }

    /**
     * Writes a file with the given name and text through StandIn.file, then uploads it by path in
     * one call.
     */
    private FileInfoWithToken upload(String name, String content) throws Exception {
        return api.uploadFile(StandIn.file(name, content).getPath());
    }

    @Test
    public void pingSendsSdkHeaders() {
        // The answer is expected to echo the sdk name and version that were sent as request
        // headers.
        JSONObject answer = new JSONObject(api.test());
        assertEquals("cystorage-sdk-java", answer.getString("sdk"));
        assertEquals("2.3.4", answer.getString("version"));
    }

    @Test
    public void tracingValuesGoAsHeadersAndAppnameFallsBackToAppKey() {
        LogContext context = LogContext.getContext();
        context.setUid("u1");
        context.setTraceid("t1");
        try {
            JSONObject answer = new JSONObject(api.test());
            assertEquals("u1", answer.getString("uid"));
            assertEquals("t1", answer.getString("traceid"));
            // No appname was set, so the app key is expected in its place. openid was never set
            // and must not appear at all.
            assertEquals(StandIn.APP_KEY, answer.getString("appname"));
            assertFalse(answer.has("openid"));
            context.setAppname("shop");
            assertEquals("shop", new JSONObject(api.test()).getString("appname"));
        } finally {
            context.setUid(null);
            context.setTraceid(null);
            context.setAppname(null);
        }
    }

    @Test
    public void uploadIntoRegisteredContext() throws Exception {
        File file = StandIn.file("before.txt", "registered");
        HashMap<String, Object> params = new HashMap<>();
        params.put("filePath", file.getPath());
        // uploadFileOnBefore registers the upload from a params map and returns the contextId that
        // the following upload must reuse.
        BeforeInfo before = api.uploadFileOnBefore(params);
        FileInfo info = api.uploadFile(before.getContextId(), file.getPath());
        assertEquals(before.getContextId(), info.getContextId());
        assertEquals("before.txt", info.getFilename());
        assertEquals(StandIn.md5("registered"), info.getMd5());
        // "registered" is 10 ASCII characters, hence length 10.
        assertEquals(10, info.getLength());
        assertEquals(2, info.getStatus());
    }

    @Test
    public void uploadInOneCallGivesContextToken() throws Exception {
        FileInfoWithToken info = upload("one call.txt", "one");
        assertEquals("one call.txt", info.getFilename());
        assertEquals(TokenEncrypt.create(info.getContextId(), StandIn.APP_SECRET), info.getToken());
        HashMap<String, Object> params = new HashMap<>();
        params.put("scope", 1);
        // The overload with an extra params map still stores the whole file, so "two" gives length
        // 3.
        assertEquals(3, api.uploadFile(StandIn.file("p.txt", "two").getPath(), params).getLength());
    }

    @Test
    public void chunkedUploadJoinsChunksInOrderAndChecksMd5() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filename", "chunks.txt");
        String contextId = api.prepare(params).getContextId();
        // Chunk 1 goes up first and reports its own 5 bytes. Chunk 0 follows, yet the listing is
        // expected in chunk-number order.
        assertEquals(5, api.uploadChunk(contextId, 1, "world".getBytes(StandardCharsets.UTF_8)).getLength());
        api.uploadChunk(contextId, 0, "hello ".getBytes(StandardCharsets.UTF_8));
        ChunkProInfo chunks = api.getChunksByContextId(contextId);
        assertEquals(2, chunks.getChunks().size());
        assertEquals(0, chunks.getChunks().get(0).getChunkNo());
        // A wrong md5 makes complete return null and leaves the chunks usable, because the call
        // with the right md5 then succeeds.
        assertNull(api.complete(contextId, StandIn.md5("other")));
        FileInfo info = api.complete(contextId, StandIn.md5("hello world"), "joined.txt");
        assertEquals("joined.txt", info.getFilename());
        // "hello " (6 bytes) plus "world" (5 bytes) joins to 11 bytes in chunk order.
        assertEquals(11, info.getLength());

        PrepareInfo bare = api.prepare(params);
        api.uploadChunk(bare.getContextId(), 0, "x".getBytes(StandardCharsets.UTF_8));
        // complete without an md5 or a name keeps the filename that was given to prepare.
        assertEquals("chunks.txt", api.complete(bare.getContextId()).getFilename());
    }

    @Test
    public void checkFindsUploadedMd5() throws Exception {
        FileInfo info = upload("check.txt", "check me");
        CheckInfo check = api.check(info.getMd5());
        assertTrue(check.isExist());
        assertEquals(info.getContextId(), check.getContextId());
        // An md5 that was never uploaded yields a CheckInfo with exist false, not null.
        assertFalse(api.check(StandIn.md5("never uploaded")).isExist());
    }

    @Test
    public void getFileAndListFilesWithPaging() throws Exception {
        FileInfo first = upload("list1.txt", "1");
        upload("list2.txt", "22");
        assertEquals("list1.txt", api.getFile(first.getContextId()).getFilename());
        // Pages start at 1. A page size of 1000 is taken to cover every file, so total must match
        // the list size, and the newest upload comes last.
        FilesInfo all = api.listFiles(1, 1000);
        assertEquals(all.getTotal(), all.getFiles().size());
        assertEquals("list2.txt", all.getFiles().get(all.getTotal() - 1).getFilename());
        // With page size 1, page number total holds exactly the last file; a total of 7 gives the
        // seventh entry.
        FilesInfo last = api.listFiles(all.getTotal(), 1);
        assertEquals(all.getTotal(), last.getTotal());
        assertEquals(1, last.getFiles().size());
        assertEquals("list2.txt", last.getFiles().get(0).getFilename());
    }

    @Test
    public void deleteFileAndDeleteFileText() throws Exception {
        String first = upload("gone1.txt", "a").getContextId();
        String second = upload("gone2.txt", "b").getContextId();
        assertTrue(api.deleteFile(first).isResult());
        assertNull(api.getFile(first));
        // deleteFileText returns the raw answer text, which mentions the deleted contextId.
        // Deleting again gives an empty string.
        assertTrue(api.deleteFileText(second, "1").contains(second));
        assertNull(api.getFile(second));
        assertEquals("", api.deleteFileText(second, "1"));
    }

    @Test
    public void zipHoldsEachListedFile() throws Exception {
        NetFileInfo a = new NetFileInfo();
        a.setContextId(upload("a.txt", "alpha").getContextId());
        a.setFilename("first.txt");
        NetFileInfo b = new NetFileInfo();
        b.setContextId(upload("b.txt", "beta").getContextId());
        b.setFilename("second.txt");
        // Entries take the filenames set on each NetFileInfo, not the upload names, and follow the
        // order of the list.
        ZipInputStream zip = new ZipInputStream(api.downloadZipByGet(Arrays.asList(a, b)));
        StringBuilder seen = new StringBuilder();
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            byte[] buffer = new byte[100];
            // read returns -1 at the end of an entry, so Math.max keeps the string length at zero
            // for an empty one. 100 bytes is enough for these short contents.
            seen.append(entry.getName()).append('=').append(new String(buffer, 0, Math.max(0, zip.read(buffer)), StandardCharsets.UTF_8)).append(';');
        }
        assertEquals("first.txt=alpha;second.txt=beta;", seen.toString());
    }

    @Test
    public void analyzeMetadataDescribesTheFile() throws Exception {
        FileInfo info = upload("meta.txt", "metadata");
        JSONObject meta = new JSONObject(api.analyzeMetadata(info.getContextId()));
        assertEquals("text/plain", meta.getString("contentType"));
        // "metadata" is 8 bytes, and the md5 must match the one reported at upload.
        assertEquals(8, meta.getLong("length"));
        assertEquals(info.getMd5(), meta.getString("md5"));
    }

    @Test
    public void signedDownloadLinkGivesBytesUntilExpired() throws Exception {
        String contextId = upload("link.txt", "linked bytes").getContextId();
        String link = CyStorageUtils.authDownloadUrl(host + "/" + contextId, StandIn.APP_KEY, StandIn.APP_SECRET, 60);
        // The signed link works on its own: a plain URL stream, with no SDK headers, returns the
        // stored bytes.
        assertEquals("linked bytes", StandIn.read(new URL(link).openStream()));
        String expired = CyStorageUtils.authDownloadUrl(host + "/" + contextId, StandIn.APP_KEY, StandIn.APP_SECRET, -60);
        // A negative lifetime gives a link that has already expired, and it is answered with HTTP
        // 401.
        assertEquals(401, ((HttpURLConnection) new URL(expired).openConnection()).getResponseCode());
    }

    @Test
    public void refusalsGiveTheFailureValue() throws Exception {
        String contextId = upload("secret.txt", "s").getContextId();
        // An unknown contextId makes getFile and getChunksByContextId return null rather than
        // throw.
        assertNull(api.getFile("999999"));
        assertNull(api.getChunksByContextId("999999"));
        CyStorage.setAppSecret("wrong");
        try {
            assertNull(api.getFile(contextId));
            // With a wrong secret, listFiles gives an empty FilesInfo with total 0, not null.
            FilesInfo none = api.listFiles(1, 10);
            assertEquals(0, none.getTotal());
            assertTrue(none.getFiles().isEmpty());
        } finally {
            // The secret is process-wide, so it is restored even when an assertion fails.
            CyStorage.setAppSecret(StandIn.APP_SECRET);
        }
    }

    @Test
    public void emptyArgumentsAreRefusedBeforeAnyRequest() throws Exception {
        String path = StandIn.file("empty.txt", "e").getPath();
        // Each call passes an empty or null contextId, or chunk number -1.
        Runnable[] calls = {
            () -> api.uploadFile("", path),
            () -> api.getFile(""),
            () -> api.deleteFile(null),
            () -> api.complete(""),
            () -> api.uploadChunk("1", -1, new byte[0])
        };
        for (int i = 0; i < calls.length; i++) {
            try {
                // fail throws AssertionError, which this catch does not take, so a call that is
                // not refused fails the test with its index.
                calls[i].run();
                fail("call " + i + " was not refused");
            } catch (CyStorageException expected) {
                // refused before any request
            }
        }
    }
}
