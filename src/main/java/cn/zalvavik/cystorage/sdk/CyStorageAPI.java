/*
 * Wraps the v2 endpoints of a storage service as blocking methods. Every method shares the Unirest
 * settings that a static initializer installs once for the whole process. Most methods follow the
 * same path: check the arguments, put appKey and an expires value into a map, sign the endpoint
 * URL plus CyStorageUtils.getSortParametersValue of that map with the APPSECRET option through
 * TokenEncrypt.create, add the token, then send a GET query or a POST form and map the JSON reply
 * into a model class. test, deleteFileText, getChunksByContextId and downloadZipByGet skip the
 * signing. Each request carries headers from the current LogContext, and file uploads add a
 * URL-encoded filename header. Argument checks throw CyStorageException, while transport errors
 * and non-200 replies are logged or printed and become null, an empty model or an empty string.
 */
package cn.zalvavik.cystorage.sdk;

import cn.zalvavik.cystorage.sdk.enums.Option;
import cn.zalvavik.cystorage.sdk.exception.CyStorageException;
import cn.zalvavik.cystorage.sdk.models.ActionInfo;
import cn.zalvavik.cystorage.sdk.models.BeforeInfo;
import cn.zalvavik.cystorage.sdk.models.CheckInfo;
import cn.zalvavik.cystorage.sdk.models.ChunkInfo;
import cn.zalvavik.cystorage.sdk.models.ChunkProInfo;
import cn.zalvavik.cystorage.sdk.models.ConversionStateInfo;
import cn.zalvavik.cystorage.sdk.models.ConversionsStateInfo;
import cn.zalvavik.cystorage.sdk.models.ConvertInfo;
import cn.zalvavik.cystorage.sdk.models.ConvertsInfo;
import cn.zalvavik.cystorage.sdk.models.DuplicateInfo;
import cn.zalvavik.cystorage.sdk.models.FileInfo;
import cn.zalvavik.cystorage.sdk.models.FileInfoWithToken;
import cn.zalvavik.cystorage.sdk.models.FilesInfo;
import cn.zalvavik.cystorage.sdk.models.MonitorFullInfo;
import cn.zalvavik.cystorage.sdk.models.MonitorInfo;
import cn.zalvavik.cystorage.sdk.models.MonitorsInfo;
import cn.zalvavik.cystorage.sdk.models.NetFileInfo;
import cn.zalvavik.cystorage.sdk.models.PrepareInfo;
import cn.zalvavik.cystorage.sdk.models.SimilarInfo;
import cn.zalvavik.cystorage.sdk.utils.CyStorageUtils;
import cn.zalvavik.cystorage.sdk.utils.LogContext;
import cn.zalvavik.cystorage.sdk.utils.TokenEncrypt;
import cn.zalvavik.mashape.unirest.http.HttpResponse;
import cn.zalvavik.mashape.unirest.http.ObjectMapper;
import cn.zalvavik.mashape.unirest.http.Unirest;
import cn.zalvavik.mashape.unirest.http.exceptions.UnirestException;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no fields of their own. All shared state is the static logger and Unirest's
 * global configuration, so creating several instances does not change how requests behave.
 */
public class CyStorageAPI {

    private static final Logger logger = LoggerFactory.getLogger(CyStorageAPI.class);

    static {
        // Runs once when the class loads and changes Unirest's process-wide defaults. Every
        // Unirest call in the application, not just the ones here, then uses this mapper, these
        // timeouts and the two version headers.
        Unirest.setObjectMapper(new ObjectMapper() {
            // One Jackson mapper is created with the installed ObjectMapper and reused for every
            // body it reads or writes.
            private com.fasterxml.jackson.databind.ObjectMapper jacksonObjectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

            @Override
            public <T> T readValue(String value, Class<T> valueType) {
                try {
                    // error payloads from the service are logged and mapped to null
                    JsonNode node = jacksonObjectMapper.readTree(value);
                    // A body that has all three keys, code, message and moreInfo, counts as an
                    // error reply. The RuntimeException thrown here is caught by the catch of the
                    // same try, so it ends in the same log-and-null path as any parse failure. A
                    // reply missing even one of the three keys is deserialized normally.
                    if (node.has("code") && node.has("message") && node.has("moreInfo")) {
                        throw new RuntimeException(value);
                    }
                    // The JSON is parsed twice, first to a tree and then to the target class. This
                    // keeps the error-key check independent of the target type, whether that is
                    // FileInfo or SimilarInfo[].
                    return jacksonObjectMapper.readValue(value, valueType);
                } catch (Exception e) {
                    // The raw reply text is logged rather than the exception, and null becomes the
                    // response body. The methods below check only the status code, so a 200 reply
                    // whose body failed to map still hands null to their callers.
                    logger.error(value);
                    return null;
                }
            }

            @Override
            public String writeValue(Object value) {
                try {
                    // Used whenever Unirest has to turn an object into a request body. A
                    // serialization failure is logged and leaves a null string.
                    return jacksonObjectMapper.writeValueAsString(value);
                } catch (JsonProcessingException e) {
                    logger.error(e.getMessage(), e);
                    return null;
                }
            }
        });

        // Sets the timeouts once for all requests. In Unirest's setTimeouts the first argument is
        // the connection timeout and the second is the socket timeout.
        Unirest.setTimeouts(100000000, 500000000);

        // These headers go on every Unirest request. The option values are read only once, at
        // class load, so changing the VERSION or SDK option later has no effect on the headers
        // sent.
        Unirest.setDefaultHeader("X-Cystorage-Version", Options.getOption(Option.VERSION).toString());
        Unirest.setDefaultHeader("X-Cystorage-Sdk", Options.getOption(Option.SDK).toString());
    }

    /**
     * Turns the current LogContext into request headers. Every public method calls this per
     * request, so the headers always reflect the context at the moment the request is built.
     */
    private Map<String, String> logContextToHeadersMap() {
        LogContext context = LogContext.getContext();

        Map<String, String> headers = new HashMap<String, String>();
        // A context field becomes a header only when it is non-empty, so blank values never reach
        // the service as empty headers.
        if (!StringUtils.isEmpty(context.getUid())) {
            headers.put("uid", context.getUid());
        }
        if (!StringUtils.isEmpty(context.getOpenid())) {
            headers.put("openid", context.getOpenid());
        }
        if (!StringUtils.isEmpty(context.getSessionid())) {
            headers.put("sessionid", context.getSessionid());
        }
        if (!StringUtils.isEmpty(context.getTraceid())) {
            headers.put("traceid", context.getTraceid());
        }
        // appname falls back to the APPKEY option when the context has none. For example, a
        // context with uid "u1" and no appname, with APPKEY set to "k1", gives {uid=u1,
        // appname=k1}.
        if (!StringUtils.isEmpty(context.getAppname())) {
            headers.put("appname", context.getAppname());
        } else {
            if (!StringUtils.isEmpty(Options.getOption(Option.APPKEY).toString())) {
                headers.put("appname", Options.getOption(Option.APPKEY).toString());
            }
        }

        return headers;
    }

    /**
     * Sends a plain, unsigned GET to the HOST option itself. The body is returned whatever the
     * status code is, and the result is null only when the transport throws.
     */
    public String test() {
        try {
            HttpResponse<String> response = Unirest
                    .get(Options.getOption(Option.HOST).toString())
                    .headers(logContextToHeadersMap())
                    .asString();
            return response.getBody();
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    @Deprecated
    public BeforeInfo uploadFileOnBefore(HashMap<String, Object> beforeParams) {
        if (beforeParams == null || beforeParams.isEmpty()) {
            throw new CyStorageException("empty params");
        }

        if (!beforeParams.containsKey("filePath")) {
            throw new CyStorageException("filePath not found");
        }

        HashMap<String, Object> params = beforeParams;
        params.put("appKey", Options.getOption(Option.APPKEY));
        // expires comes from CyStorageUtils.getExpires, given the DURATION option parsed as an
        // int. A non-numeric DURATION throws NumberFormatException before any request is sent.
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/upload/before", Options.getOption(Option.HOST));
        // The signed string is the endpoint URL, a "?" and then whatever getSortParametersValue
        // makes of the map. Entries put into the map after this line are sent but are not covered
        // by the signature.
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        // token is added only after signing, so it never becomes part of its own signed string.
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        // response stays null when the call throws, and the status check below relies on that to
        // fall through to null.
        HttpResponse<BeforeInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(BeforeInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        // Only status 200 yields a result. Any other status, or an exception during the call, ends
        // in null.
        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Sends the same kind of signed POST as uploadFileOnBefore but requires no particular key. It
     * works on a clone of the caller's map, so the caller's entries stay as passed while the clone
     * gains appKey, expires and token.
     */
    public PrepareInfo prepare(HashMap<String, Object> prepareParams) {
        if (prepareParams == null || prepareParams.isEmpty()) {
            throw new CyStorageException("empty params");
        }


        // HashMap.clone makes a shallow copy: the values are the same objects the caller holds,
        // and only the map structure is new.
        HashMap<String, Object> params = (HashMap<String, Object>) prepareParams.clone();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/prepare", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<PrepareInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(PrepareInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Sends a whole local file as a multipart form for an existing contextId and returns the
     * parsed FileInfo. The result is null on a transport error or a non-200 status.
     */
    public FileInfo uploadFile(String contextId, String localFilePath) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        if (localFilePath == null || localFilePath.isEmpty()) {
            throw new CyStorageException("empty localFilePath");
        }

        File localFile = new File(localFilePath);
        // Only existence is checked here, and File.exists also returns true for a directory.
        if (!localFile.exists()) {
            throw new CyStorageException("localFilePath not found");
        }

        // A LinkedHashMap keeps the insertion order appKey, expires, contextId. The signature
        // covers whatever getSortParametersValue produces from these three entries.
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));
        params.put("contextId", contextId);

        String apiUrl = String.format("%s/v2/files/upload", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));
        // file is added after the token, so the file contents travel in the form without being
        // part of the signed string.
        params.put("file", localFile);


        HttpResponse<FileInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .headers(setFilename(localFile.getName()))
                    .fields(params)
                    .asObject(FileInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Reads the version element of pom.xml in the JVM's working directory, taken from user.dir. A
     * missing file, a read error or a parse error prints a stack trace and returns an empty
     * string.
     */
    private String getVersion() {

        try {
                MavenXpp3Reader reader = new MavenXpp3Reader();
                String myPom = System.getProperty("user.dir")+ File.separator+"pom.xml";
                Model model = reader.read(new FileReader(myPom));
                return model.getVersion();
        }catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Uploads a file without a contextId. The caller's entries are copied into a fresh
     * LinkedHashMap, so the caller's map is not changed and its entries become part of the signed
     * string. A caller key named appKey or expires is overwritten. params must not be null,
     * because keySet is called on it.
     */
    public FileInfoWithToken uploadFile(String localFilePath, HashMap<String, Object> params) {
        if (localFilePath == null || localFilePath.isEmpty()) {
            throw new CyStorageException("empty localFilePath");
        }

        File localFile = new File(localFilePath);
        if (!localFile.exists()) {
            throw new CyStorageException("localFilePath not found");
        }

        LinkedHashMap<String, Object> _params = new LinkedHashMap<String, Object>();
        for(String key:params.keySet()){
            _params.put(key,params.get(key));
        }
        _params.put("appKey", Options.getOption(Option.APPKEY));
        _params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/upload", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(_params));
        _params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));
        // As in the contextId variant, the file is attached after signing and the reply maps to
        // FileInfoWithToken.
        _params.put("file", localFile);


        HttpResponse<FileInfoWithToken> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .headers(setFilename(localFile.getName()))
                    .fields(_params)
                    .asObject(FileInfoWithToken.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }
    /**
     * Delegates with an empty map, so only appKey and expires are signed.
     */
    public FileInfoWithToken uploadFile(String localFilePath){
         return uploadFile(localFilePath,new HashMap<String, Object>());
    }
    /**
     * Uploads the bytes of one chunk for contextId. chunkNo may be 0 or more, and an empty byte
     * array passes because only null is rejected. No filename header is sent for chunks.
     */
    public ChunkInfo uploadChunk(String contextId, int chunkNo, byte[] file) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        if (chunkNo < 0) {
            throw new CyStorageException("invalid chunkNo");
        }

        if (file == null) {
            throw new CyStorageException("invalid file");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));
        params.put("contextId", contextId);
        // The chunk number is part of the signed string. The bytes, put into the map after the
        // token, are not.
        params.put("chunk", chunkNo);

        String apiUrl = String.format("%s/v2/files/chunk/upload", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));
        params.put("file", file);


        HttpResponse<ChunkInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(ChunkInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Shorthand that passes null for md5 and, through the next overload, for filename. Both are
     * then left out of the request entirely.
     */
    public FileInfo complete(String contextId) {
        return complete(contextId, null);
    }

    public FileInfo complete(String contextId, String md5) {
        return complete(contextId, md5, null);
    }

    /**
     * Finishes an upload for contextId. md5 and filename are sent and signed only when they are
     * non-blank, so an md5 of spaces is treated as absent.
     */
    public FileInfo complete(String contextId, String md5, String filename) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));
        params.put("contextId", contextId);
        if (StringUtils.isNotBlank(md5)) {
            params.put("md5", md5);
        }
        // isNoneBlank with a single argument behaves like isNotBlank.
        if (StringUtils.isNoneBlank(filename)) {
            params.put("filename", filename);
        }

        String apiUrl = String.format("%s/v2/files/complete", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<FileInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(FileInfo.class);
        } catch (UnirestException e) {
            // Unlike most methods, this log line names the contextId rather than the exception
            // message.
            logger.error(String.format("contextId: %s", contextId), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Sends a signed GET that asks about a file by its md5. The md5 is both signed and sent as a
     * query parameter.
     */
    public CheckInfo check(String md5) {
        if (md5 == null || md5.isEmpty()) {
            throw new CyStorageException("empty md5");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("md5", md5);
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/check", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<CheckInfo> response = null;
        try {
            // The query string is built from the same map that was signed, with the token added,
            // so every signed key is also sent.
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(CheckInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * contextId travels only in the path, but it is still signed because the signed string starts
     * with apiUrl. It is inserted without URL encoding, so it must already be usable as a path
     * segment.
     */
    public ActionInfo deleteFile(String contextId) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/%s/delete", Options.getOption(Option.HOST), contextId);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<ActionInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(ActionInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Uses the same path-embedded signing as deleteFile, but as a GET whose signed parameters go
     * in the query string.
     */
    public FileInfo getFile(String contextId) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/%s/get", Options.getOption(Option.HOST), contextId);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<FileInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(FileInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * page and limit must both be at least 1. For example, page 2 with limit 20 sends and signs
     * page=2 and limit=20 alongside appKey and expires.
     */
    public FilesInfo listFiles(int page, int limit) {
        if (page < 1 || limit < 1) {
            throw new CyStorageException("invalid page or limit");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));
        params.put("page", page);
        params.put("limit", limit);

        String apiUrl = String.format("%s/v2/files/list", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<FilesInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(FilesInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        // On failure this returns an empty FilesInfo instead of null, unlike the single-item
        // getters. A 200 reply whose body failed to map still returns null.
        return new FilesInfo();
    }

    /**
     * Fetches one conversion by convId. convId is placed in the path and is therefore signed
     * through apiUrl.
     */
    public ConvertInfo getConvert(String convId) {
        if (convId == null || convId.isEmpty()) {
            throw new CyStorageException("empty convId");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/converts/%s/get", Options.getOption(Option.HOST), convId);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<ConvertInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(ConvertInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * All four checks share one error message. Page and limit must be positive, matching the rule
     * in listFiles.
     */
    public ConvertsInfo listConverts(String contextId, int page, int limit) {
        if (contextId == null || contextId.isEmpty() || page <= 0 || limit <= 0) {
            throw new CyStorageException("invalid parameters");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));
        params.put("contextId", contextId);
        params.put("page", page);
        params.put("limit", limit);

        String apiUrl = String.format("%s/v2/converts/list", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<ConvertsInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(ConvertsInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        // Returns an empty ConvertsInfo on failure, just as listFiles returns an empty FilesInfo.
        return new ConvertsInfo();
    }

    /**
     * The map must contain both a contextId key and a convType key, although containsKey also
     * accepts a key whose value is null. As in uploadFileOnBefore, the caller's map itself
     * receives appKey, expires and token.
     */
    public ConvertsInfo startConvert(HashMap<String, Object> convertParams) {
        if (convertParams == null || convertParams.isEmpty()) {
            throw new CyStorageException("empty params");
        }

        if (!convertParams.containsKey("contextId")) {
            throw new CyStorageException("contextId not found");
        }

        if (!convertParams.containsKey("convType")) {
            throw new CyStorageException("convType not found");
        }

        HashMap<String, Object> params = convertParams;
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/converts/start", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<ConvertsInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(ConvertsInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Sends a signed GET for one monitor, with contextId in the path, and maps the reply to
     * MonitorFullInfo.
     */
    public MonitorFullInfo getMonitor(String contextId) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/monitors/%s/get", Options.getOption(Option.HOST), contextId);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<MonitorFullInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(MonitorFullInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * status is sent and signed exactly as given, with no range check. Only page and limit are
     * validated.
     */
    public MonitorsInfo listMonitors(int status, int page, int limit) {
        if (page <= 0 || limit <= 0) {
            throw new CyStorageException("invalid parameters");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));
        params.put("page", page);
        params.put("limit", limit);
        params.put("status", status);

        String apiUrl = String.format("%s/v2/monitors/list", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<MonitorsInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(MonitorsInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        // Returns an empty MonitorsInfo on failure, following the other list methods.
        return new MonitorsInfo();
    }

    /**
     * Sends contextId and status as signed form fields of a POST rather than as path segments.
     */
    public MonitorInfo updateMonitor(String contextId, int status) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("contextId", contextId);
        params.put("status", status);
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/monitors/update", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<MonitorInfo> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(MonitorInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * scope must be zero or more. Each callback argument is added only when it is non-null and
     * non-empty, so a left-out argument appears in neither the form nor the signature. For
     * example, passing only callbackUrl signs appKey, scope, callbackUrl and expires.
     */
    public DuplicateInfo duplicate(String contextId, int scope, String callbackUrl, String callbackMethod, String callbackParams, String callbackProtocol) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        if (scope < 0) {
            throw new CyStorageException("invalid scope");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("scope", scope);
        if (callbackUrl != null && !callbackUrl.isEmpty()) {
            params.put("callbackUrl", callbackUrl);
        }
        if (callbackMethod != null && !callbackMethod.isEmpty()) {
            params.put("callbackMethod", callbackMethod);
        }
        if (callbackParams != null && !callbackParams.isEmpty()) {
            params.put("callbackParams", callbackParams);
        }
        if (callbackProtocol != null && !callbackProtocol.isEmpty()) {
            params.put("callbackProtocol", callbackProtocol);
        }
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/%s/duplicate", Options.getOption(Option.HOST), contextId);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<DuplicateInfo> response = null;
        try {
            response = Unirest.post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(DuplicateInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Works like duplicate, but the MD5 goes under an MD5/ path segment instead of a contextId.
     */
    public DuplicateInfo duplicateByMD5(String MD5, int scope, String callbackUrl, String callbackMethod, String callbackParams, String callbackProtocol) {
        if (MD5 == null || MD5.isEmpty()) {
            throw new CyStorageException("empty MD5");
        }

        if (scope < 0) {
            throw new CyStorageException("invalid scope");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("scope", scope);
        if (callbackUrl != null && !callbackUrl.isEmpty()) {
            params.put("callbackUrl", callbackUrl);
        }
        if (callbackMethod != null && !callbackMethod.isEmpty()) {
            params.put("callbackMethod", callbackMethod);
        }
        if (callbackParams != null && !callbackParams.isEmpty()) {
            params.put("callbackParams", callbackParams);
        }
        if (callbackProtocol != null && !callbackProtocol.isEmpty()) {
            params.put("callbackProtocol", callbackProtocol);
        }
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/MD5/%s/duplicate", Options.getOption(Option.HOST), MD5);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<DuplicateInfo> response = null;
        try {
            response = Unirest.post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asObject(DuplicateInfo.class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * page and limit are sent only when positive, so 0 or a negative value removes that key from
     * both the query and the signature. The reply maps to a SimilarInfo array, and the result is
     * null on failure.
     */
    public SimilarInfo[] getSimilars(String contextId, int page, int limit) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        if (page > 0) {
            params.put("page", page);
        }
        if (limit > 0) {
            params.put("limit", limit);
        }
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/%s/similars", Options.getOption(Option.HOST), contextId);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<SimilarInfo[]> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(SimilarInfo[].class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Works like getSimilars but identifies the file by MD5 in the path, with the same rule for
     * page and limit.
     */
    public SimilarInfo[] getSimilarsByMD5(String MD5, int page, int limit) {
        if (MD5 == null || MD5.isEmpty()) {
            throw new CyStorageException("empty MD5");
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        if (page > 0) {
            params.put("page", page);
        }
        if (limit > 0) {
            params.put("limit", limit);
        }
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/MD5/%s/similars", Options.getOption(Option.HOST), MD5);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<SimilarInfo[]> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(SimilarInfo[].class);
        } catch (UnirestException e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }

    /**
     * Posts only a scope field, with no appKey, expires or token, and returns the body as text.
     * The result is an empty string after any exception or a non-200 status.
     */
    public String deleteFileText(String contextId, String  scope) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("scope", scope);

        String apiUrl = String.format("%s/v2/files/%s/deletefile", Options.getOption(Option.HOST), contextId);

        HttpResponse<String> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .field("scope", scope)
                    .asObject(String.class);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return "";
    }

    /**
     * Sends an unsigned GET with no query parameters. Only the LogContext headers accompany the
     * contextId in the path.
     */
    public ChunkProInfo getChunksByContextId(String contextId) {
        if (contextId == null || contextId.isEmpty()) {
            throw new CyStorageException("empty contextId");
        }

        String apiUrl = String.format("%s/v2/files/%s/getchunks", Options.getOption(Option.HOST), contextId);

        HttpResponse<ChunkProInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .asObject(ChunkProInfo.class);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }

        return null;
    }
    
    /**
     * Serializes the list with fastjson into one filelist query parameter of an unsigned GET and
     * returns the binary body as a stream, which the caller then reads and closes. The
     * serialization runs before the try, so its exceptions reach the caller.
     */
    public InputStream downloadZipByGet(List<NetFileInfo> filelist){
    	String json = JSON.toJSONString(filelist);
    	HttpResponse<InputStream> response = null;
    	try{
        String apiUrl = String.format("%s/v2/download", Options.getOption(Option.HOST));
    		response = Unirest.get(apiUrl).headers(logContextToHeadersMap()).queryString("filelist",json).asBinary();
    		
    		// A non-200 reply returns null without logging. An exception from the request is
    		// logged and also returns null.
    		if (response != null && response.getStatus() == 200) {
              return response.getBody();
          }

          return null;
    	}catch(Exception e){
            logger.error(e.getMessage(), e);
            return null;
    	}
    }

    /**
     * convType is always sent and signed, while convParams is included only when non-empty.
     * Failures print a stack trace instead of going to the class logger.
     */
    public ConversionStateInfo getConversionState(String contextId, int convType, String convParams) {
        if (StringUtils.isEmpty(contextId)) {
            throw new CyStorageException("empty contextId");
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("contextId", contextId);
        params.put("convType", convType);
        if (!StringUtils.isEmpty(convParams)) {
            params.put("convParams", convParams);
        }
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/status/convert/get", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<ConversionStateInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(ConversionStateInfo.class);
        } catch (UnirestException e) {
            e.printStackTrace();
        }
        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }
        return null;
    }

    /**
     * Sends a signed GET for every conversion state of contextId. Here contextId travels as a
     * signed parameter rather than as a path segment.
     */
    public ConversionsStateInfo listConversionState(String contextId) {
        if (StringUtils.isEmpty(contextId)) {
            throw new CyStorageException("empty contextId");
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("contextId", contextId);
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/status/convert/list", Options.getOption(Option.HOST));
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<ConversionsStateInfo> response = null;
        try {
            response = Unirest
                    .get(apiUrl)
                    .headers(logContextToHeadersMap())
                    .queryString(params)
                    .asObject(ConversionsStateInfo.class);
        } catch (UnirestException e) {
            e.printStackTrace();
        }
        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }
        return null;
    }

    /**
     * Sends a signed POST with contextId in the path. The body is returned as plain text, so it
     * bypasses the error-key check in the shared mapper.
     */
    public String analyzeMetadata(String contextId) {
        if (StringUtils.isEmpty(contextId)) {
            throw new CyStorageException("empty contextId");
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", Options.getOption(Option.APPKEY));
        params.put("expires", CyStorageUtils.getExpires(Integer.parseInt(Options.getOption(Option.DURATION).toString())));

        String apiUrl = String.format("%s/v2/files/metadata/%s/analyze", Options.getOption(Option.HOST), contextId);
        String tokenUrl = String.format("%s?%s", apiUrl, CyStorageUtils.getSortParametersValue(params));
        params.put("token", TokenEncrypt.create(tokenUrl, Options.getOption(Option.APPSECRET)));

        HttpResponse<String> response = null;
        try {
            response = Unirest
                    .post(apiUrl)
                    .headers(logContextToHeadersMap())
                    .fields(params)
                    .asString();
        } catch (UnirestException e) {
            e.printStackTrace();
        }
        if (response != null && response.getStatus() == 200) {
            return response.getBody();
        }
        return null;
    }

    /**
     * Builds the one-header map used by uploads, URL-encoding the name as UTF-8. For example, "a
     * b.txt" becomes "a+b.txt" and "é.pdf" becomes "%C3%A9.pdf". Every JVM must support UTF-8, so
     * the fallback to the raw name is not reached in practice.
     */
    private Map<String, String> setFilename(String filename) {
        Map<String, String> filenameMap = new HashMap<String, String>();
        try {
            filenameMap.put("X-Cystorage-Filename", URLEncoder.encode(filename, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            filenameMap.put("X-Cystorage-Filename", filename);
        }

        return filenameMap;
    }
}
