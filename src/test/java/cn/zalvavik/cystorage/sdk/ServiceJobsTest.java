/*
 * Exercises the static CyStorageAPI against the local server: starting and reading conversions,
 * conversion states, upload monitors, duplicate and similar searches, and the refusals or failure
 * values for bad input and unknown ids. setUp starts the server once per run and sets the shared
 * credentials. The helpers upload a temp file and return its context id, start one conversion, and
 * scan one monitor list. The server keeps data from every test, so the assertions rely on contents
 * that no other test uploads.
 */
package cn.zalvavik.cystorage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.zalvavik.cystorage.sdk.enums.ContextStatus;
import cn.zalvavik.cystorage.sdk.enums.ConverterType;
import cn.zalvavik.cystorage.sdk.exception.CyStorageException;
import cn.zalvavik.cystorage.sdk.models.ConversionsStateInfo;
import cn.zalvavik.cystorage.sdk.models.ConvertInfo;
import cn.zalvavik.cystorage.sdk.models.ConvertsInfo;
import cn.zalvavik.cystorage.sdk.models.DuplicateInfo;
import cn.zalvavik.cystorage.sdk.models.MonitorFullInfo;
import cn.zalvavik.cystorage.sdk.models.MonitorInfo;
import cn.zalvavik.cystorage.sdk.models.SimilarInfo;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class ServiceJobsTest {
    private CyStorageAPI api;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        api = CyStorage.apis();
    }

    private String upload(String name, String content) throws Exception {
        return api.uploadFile(StandIn.file(name, content).getPath()).getContextId();
    }

    /**
     * convParams is put only when given, so null leaves the key out of the request map.
     */
    private ConvertsInfo convert(String contextId, ConverterType type, String convParams) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("contextId", contextId);
        params.put("convType", type.getCode());
        if (convParams != null) {
            params.put("convParams", convParams);
        }
        return api.startConvert(params);
    }

    private boolean listed(int status, String contextId) {
        // Only the first page, of up to 1000 monitors with that status, is scanned.
        for (MonitorInfo monitor : api.listMonitors(status, 1, 1000).getMonitors()) {
            if (monitor.getContextId().equals(contextId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startedConversionIsReadBackByIdAndInTheFileList() throws Exception {
        String contextId = upload("report.doc", "report");
        ConvertInfo started = convert(contextId, ConverterType.WORD2PDF, "dpi=96").getConverts().get(0);
        ConvertInfo read = api.getConvert(started.getConvId());
        assertEquals(contextId, read.getContextId());
        assertEquals(ConverterType.WORD2PDF.getCode(), read.getConvType());
        // convParams must come back exactly as it was sent.
        assertEquals("dpi=96", read.getConvParams());
        ConvertsInfo list = api.listConverts(contextId, 1, 10);
        assertEquals(1, list.getTotal());
        assertEquals(started.getConvId(), list.getConverts().get(0).getConvId());
    }

    @Test
    public void conversionStateOfOneAndOfAll() throws Exception {
        String contextId = upload("slides.ppt", "slides");
        convert(contextId, ConverterType.PPT2PDF, null);
        convert(contextId, ConverterType.THUMB, "w=64");
        // A state is found only by context, type and params together; the same type with w=65
        // matches nothing and gives null.
        assertEquals(ConverterType.THUMB.getCode(), api.getConversionState(contextId, ConverterType.THUMB.getCode(), "w=64").getConvType());
        assertNull(api.getConversionState(contextId, ConverterType.THUMB.getCode(), "w=65"));
        ConversionsStateInfo states = api.listConversionState(contextId);
        // Two conversions were started on this context, and the local server stores each one with
        // status 2.
        assertEquals(2, states.getTotal());
        assertEquals(ContextStatus.UPLOADED.getCode(), states.getConversionStateInfo().get(0).getStatus());
    }

    @Test
    public void monitorsFollowAndChangeContextStatus() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filename", "watched.txt");
        // prepare creates a context that has only a filename and no content yet.
        String contextId = api.prepare(params).getContextId();
        MonitorFullInfo monitor = api.getMonitor(contextId);
        assertEquals(ContextStatus.WAITING.getCode(), monitor.getStatus());
        assertEquals("watched.txt", monitor.getFilename());
        assertTrue(listed(ContextStatus.WAITING.getCode(), contextId));
        // updateMonitor answers with the status it has just set, here expected to be 3.
        assertEquals(3, api.updateMonitor(contextId, ContextStatus.UPLOAD_FAILED.getCode()).getStatus());
        assertTrue(listed(ContextStatus.UPLOAD_FAILED.getCode(), contextId));
        // A context is listed under one status at a time, so after the update it is gone from the
        // waiting list.
        assertFalse(listed(ContextStatus.WAITING.getCode(), contextId));
    }

    @Test
    public void duplicatesAreFoundByContextIdAndByMd5() throws Exception {
        String first = upload("copy1.txt", "the same bytes");
        String second = upload("copy2.txt", "the same bytes");
        // Searching by context id leaves the file itself out, so one same remains, with similarity
        // 100.
        DuplicateInfo byId = api.duplicate(first, 0, null, null, null, null);
        assertEquals(100, byId.getSimilarity());
        assertEquals(1, byId.getSames().size());
        assertEquals(second, byId.getSames().get(0).get("contextId"));
        DuplicateInfo byMd5 = api.duplicateByMD5(StandIn.md5("the same bytes"), 0, "http://cb", "POST", null, null);
        // Searching by MD5 leaves nothing out, so both copies come back.
        assertEquals(2, byMd5.getSames().size());
        String unique = upload("unique.txt", "not copied");
        DuplicateInfo none = api.duplicate(unique, 0, null, null, null, null);
        assertEquals(0, none.getSimilarity());
        assertTrue(none.getSames().isEmpty());
        // A file with no copy still matches itself when searched by MD5, giving similarity 100 and
        // its own id.
        DuplicateInfo once = api.duplicateByMD5(StandIn.md5("not copied"), 0, null, null, null, null);
        assertEquals(100, once.getSimilarity());
        assertEquals(unique, once.getSames().get(0).get("contextId"));
    }

    @Test
    public void similarFilesComeHighestFirstAndPage() throws Exception {
        String base = upload("base.bin", "QWERTYUIOP");
        String close = upload("close.bin", "QWERTYUIOZ");
        String half = upload("half.bin", "QWERTZZZZZ");
        upload("far.bin", "ZZZZZZZZZZ");
        // The local server counts equal bytes at equal offsets over the longer length. So close
        // scores 9 of 10 = 90, half scores 5 of 10 = 50, and far scores 0 and is dropped. A page
        // and limit of 0 are expected to bring back both remaining results.
        SimilarInfo[] similars = api.getSimilars(base, 0, 0);
        assertEquals(2, similars.length);
        assertEquals(close, similars[0].getContextId());
        assertEquals(90, similars[0].getSimilarity());
        assertEquals(50, similars[1].getSimilarity());
        // The MD5 form keeps base itself, ranked first at 100, so limit 1 returns only base.
        SimilarInfo[] byMd5 = api.getSimilarsByMD5(StandIn.md5("QWERTYUIOP"), 1, 1);
        assertEquals(base, byMd5[0].getContextId());
        assertEquals(100, byMd5[0].getSimilarity());
        // The ranking is base, close, half; page 2 with limit 2 starts at index 2 and holds only
        // half.
        SimilarInfo[] second = api.getSimilarsByMD5(StandIn.md5("QWERTYUIOP"), 2, 2);
        assertEquals(1, second.length);
        assertEquals(half, second[0].getContextId());
    }

    @Test
    public void badInputIsRefusedAndUnknownIdsGiveTheFailureValue() {
        final HashMap<String, Object> noType = new HashMap<>();
        noType.put("contextId", "1");
        final HashMap<String, Object> noContext = new HashMap<>();
        noContext.put("convType", 0);
        // Each call lacks or misstates one input: no convType, no contextId, a negative second
        // argument, page 0, limit 0, or an empty MD5. CyStorageException must be unchecked for
        // these Runnable lambdas to throw it.
        Runnable[] calls = {
            () -> api.startConvert(noType),
            () -> api.startConvert(noContext),
            () -> api.duplicate("1", -1, null, null, null, null),
            () -> api.listConverts("1", 0, 10),
            () -> api.listMonitors(0, 1, 0),
            () -> api.getSimilarsByMD5("", 1, 1)
        };
        for (int i = 0; i < calls.length; i++) {
            try {
                calls[i].run();
                fail("call " + i + " was not refused");
            } catch (CyStorageException expected) {
                // refused before any request
            }
        }
        // Unknown ids give null, except listConverts, which gives a list with total 0.
        assertNull(api.getConvert("999999"));
        assertNull(api.getMonitor("999999"));
        assertNull(api.listConversionState("999999"));
        assertNull(api.duplicate("999999", 0, null, null, null, null));
        assertNull(api.getSimilars("999999", 1, 10));
        assertEquals(0, api.listConverts("999999", 1, 10).getTotal());
    }
}
