/*
 * Signs requests to the storage service's v2 HTTP API and sends them through Unirest. Each call
 * puts appKey and an expiry time into a parameter map, joins the sorted map onto the endpoint URL,
 * signs that string with appSecret through TokenEncrypt, and sends the result as a token
 * parameter. Upload is stateful: the build methods and upload() only fill the request fields, and
 * asFileInfo later asks the before endpoint for a contextId, posts the file, and then notifies the
 * after endpoint. The other calls are one-shot and return the body of a 200 response, otherwise
 * null or an empty object.
 */
package cn.zalvavik.cystorage.sdk;

import cn.zalvavik.cystorage.sdk.exception.CyStorageException;
import cn.zalvavik.cystorage.sdk.exception.CyStorgesSdkException;
import cn.zalvavik.cystorage.sdk.models.ActionInfo;
import cn.zalvavik.cystorage.sdk.models.AfterInfo;
import cn.zalvavik.cystorage.sdk.models.BeforeInfo;
import cn.zalvavik.cystorage.sdk.models.CheckInfo;
import cn.zalvavik.cystorage.sdk.models.ConvertInfo;
import cn.zalvavik.cystorage.sdk.models.ConvertsInfo;
import cn.zalvavik.cystorage.sdk.models.CyStorgesRequest;
import cn.zalvavik.cystorage.sdk.models.FileInfo;
import cn.zalvavik.cystorage.sdk.models.FilesInfo;
import cn.zalvavik.cystorage.sdk.utils.LogContext;
import cn.zalvavik.cystorage.sdk.utils.TokenEncrypt;
import cn.zalvavik.mashape.unirest.http.HttpResponse;
import cn.zalvavik.mashape.unirest.http.ObjectMapper;
import cn.zalvavik.mashape.unirest.http.Unirest;
import cn.zalvavik.mashape.unirest.http.exceptions.UnirestException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主构建器 Builder（deprecated）
 *
 */
@Deprecated
public class ServerBuilder {

	private static final Logger logger = LoggerFactory.getLogger(ServerBuilder.class);

	/**
	 * Upload flow: buildServerBeforeRequest, then upload, optionally buildServerAfterRequest, then
	 * asFileInfo. download signs its own appKey and expires.
	 */
	private ServerOption option;
	/**
	 * Filled by buildServerBeforeRequest, upload and buildServerAfterRequest respectively;
	 * asFileInfo needs the first two and uses the third only when it is set.
	 */
	private CyStorgesRequest beforeRequest;
	private CyStorgesRequest uploadRequest;
	private CyStorgesRequest afterRequest;

	/**
	 * Set by upload(); asFileInfo rejects it when it is empty or when no file exists at the path.
	 */
	private String localFilePath = "";
	/**
	 * Assigned only from the body of a 200 upload response, and returned by asFileInfo.
	 */
	private FileInfo fileInfo = null;

	/**
	 * Builds tracing headers from the current LogContext and leaves out empty values. appname
	 * falls back to the appKey when the context has none, so a context with only a traceid and
	 * appKey K yields traceid plus appname=K.
	 */
	private Map<String, String> logContextToHeadersMap() {
		LogContext context = LogContext.getContext();
		Map<String, String> headers = new HashMap<>();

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

		if (!StringUtils.isEmpty(context.getAppname())) {
			headers.put("appname", context.getAppname());
		} else if (!StringUtils.isEmpty(option.getAppKey())) {
			headers.put("appname", option.getAppKey());
		}

		
		return headers;
	}

	static {
		// Unirest.setObjectMapper is static, so loading this class sets the JSON mapper for every
		// Unirest call in the JVM, and all the asObject calls below depend on it.
		Unirest.setObjectMapper(new ObjectMapper() {

			private com.fasterxml.jackson.databind.ObjectMapper jacksonObjectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

			@Override
			public <T> T readValue(String value, Class<T> valueType) {
				try {
					// A body holding the fields code, message and moreInfo is handled as an error
					// payload. It, and any body that fails to parse, is logged and becomes a null
					// body, even with status 200.
					JsonNode node = jacksonObjectMapper.readTree(value);
					if (node.has("code") && node.has("message") && node.has("moreInfo")) {
						throw new IOException(value);
					}
					return jacksonObjectMapper.readValue(value, valueType);
				} catch (IOException e) {
					logger.error(value);
					return null;
				}
			}

			@Override
			public String writeValue(Object value) {
				try {
					// Serialization failures surface as an unchecked RuntimeException rather than
					// as a null value.
					return jacksonObjectMapper.writeValueAsString(value);
				} catch (JsonProcessingException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	
	
	
	/**
	 * Keeps the caller's ServerOption by reference, so later changes to it are seen by later calls
	 * on this builder.
	 */
	public ServerBuilder(ServerOption option) {
		this.option = option;
	}

	/**
	 * Strips null values from the caller's own map before adding appKey and expires, so that same
	 * map is changed and handed over as the request's parameters. asBeforeInfo later requires it
	 * to hold a filePath key. The expiry is fixed here, not when the request is sent.
	 */
	public ServerBuilder buildServerBeforeRequest(HashMap<String, Object> params) {

		beforeRequest = new CyStorgesRequest();
		beforeRequest.setUrl(String.format("%s/v2/files/upload/before", option.getServiceUrl()));

		/* 删掉未设置数据项 */
		params.entrySet().removeIf(entry -> entry.getValue() == null);

		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires());
		beforeRequest.setParams(params);
		return this;
	}

	public ServerBuilder buildServerAfterRequest(HashMap<String, Object> params) {

		// Unlike the before request, appKey and expires go in before the null filter, so a null
		// appKey is removed rather than sent.
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires());

		params.entrySet().removeIf(entry -> entry.getValue() == null);

		afterRequest = new CyStorgesRequest();
		afterRequest.setUrl(String.format("%s/v2/files/upload/after", option.getServiceUrl()));
		afterRequest.setParams(params);
		return this;
	}

	/**
	 * Sends nothing: it stores the path and an unsigned parameter map whose expiry is counted from
	 * this call. asFileInfo adds contextId, token and the file later.
	 */
	public ServerBuilder upload(String localFilePath) {

		String _url = String.format("%s/v2/files/upload", option.getServiceUrl());

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires());

		uploadRequest = new CyStorgesRequest();
		uploadRequest.setUrl(_url);
		uploadRequest.setParams(params);

		this.localFilePath = localFilePath;

		return this;
	}

	/**
	 * The signed string is "serviceUrl/contextId?sorted params", and the token is appended after
	 * signing. duration is in seconds.
	 */
	public String download(String contextId, int duration) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires(duration));

		String wholeUrl = String.format("%s/%s?%s", option.getServiceUrl(), contextId, this.getParameters(params));
		wholeUrl = String.format("%s&token=%s", wholeUrl, TokenEncrypt.create(wholeUrl, option.getAppSecret()));
		return wholeUrl;
	}

	public FileInfo asFileInfo() throws CyStorgesSdkException {

		// Checks run in the order credentials, before request, upload request, path, file
		// existence, and each failure throws; a failed before call instead returns null without
		// uploading.
		if (com.qiniu.util.StringUtils.isNullOrEmpty(option.getAppKey())
				|| com.qiniu.util.StringUtils.isNullOrEmpty(option.getAppSecret())) {
			throw new CyStorgesSdkException("invalid appKey or appSecret");
		}

		if (beforeRequest == null) {
			throw new CyStorgesSdkException("beforeInfo not found");
		}
		if (uploadRequest == null) {
			throw new CyStorgesSdkException("local filePath not found");
		}

		if (localFilePath == null || localFilePath.isEmpty()) {
			throw new CyStorgesSdkException("local filePath not found");
		}

		File localFile = new File(localFilePath);

		if (!localFile.exists()) {
			throw new CyStorgesSdkException("local filePath not existed");
		}

		// 读取 Before 信息
		BeforeInfo beforeInfo = this.asBeforeInfo();

		// With no contextId from the before endpoint, neither the upload nor the after call is
		// attempted.
		if (beforeInfo == null || beforeInfo.getContextId() == null || beforeInfo.getContextId().isEmpty()) {
			return null;
		}

		// 构建 Token 认证
		uploadRequest.getParams().put("contextId", beforeInfo.getContextId());

		// contextId is added before signing so the token covers it, while the file is added only
		// after the token, which keeps it out of the signed string.
		String tokenUrl = String.format("%s?%s", uploadRequest.getUrl(), this.getParameters(uploadRequest.getParams()));
		uploadRequest.getParams().put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		// 上传文件
		uploadRequest.getParams().put("file", localFile);
		HttpResponse<FileInfo> response = null;
		try {
			// Headers are the log-context set plus X-Cystorage-Filename carrying the URL-encoded
			// local file name; the whole parameter map, file included, goes as form fields.
			response = Unirest.post(uploadRequest.getUrl()).headers(logContextToHeadersMap())
					.headers(this.setFilename(localFile.getName())).fields(uploadRequest.getParams())
					.asObject(FileInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		// A transport error (already logged) or a non-200 status leaves fileInfo unchanged.
		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			fileInfo = response.getBody();
		}

		// Failures of the after notification, including the exceptions asAfterInfo throws, are
		// logged and swallowed, so a successful upload still returns its FileInfo.
		try {
			// 通知上传成功
			if (afterRequest != null && fileInfo != null) {
				// The after request gets the contextId from the upload response, not from the
				// before response.
				afterRequest.getParams().put("contextId", fileInfo.getContextId());
				this.asAfterInfo();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return fileInfo;
	}

	public BeforeInfo asBeforeInfo() throws CyStorgesSdkException {

		if (option.getAppKey() == null || option.getAppKey().isEmpty() || option.getAppSecret() == null || option.getAppSecret().isEmpty()) {
			throw new CyStorgesSdkException("invalid appKey or appSecret");
		}

		// Expects beforeRequest to be built already; asFileInfo checks that before calling here.
		if (!beforeRequest.getParams().containsKey("filePath")) {
			throw new CyStorgesSdkException("filePath not found");
		}

		HashMap<String, Object> params = null;

		HttpResponse<BeforeInfo> response = null;
		try {
			// 构建 Token 认证
			params = (HashMap<String, Object>) beforeRequest.getParams().clone();
			// Signing a clone keeps the token out of the stored parameters, so each call signs the
			// same fields afresh instead of also signing an earlier token.
			String wholeUrl = String.format("%s?%s", beforeRequest.getUrl(), this.getParameters(params));
			params.put("token", TokenEncrypt.create(wholeUrl, option.getAppSecret()));

			// 调用接口
			response = Unirest.post(beforeRequest.getUrl()).headers(logContextToHeadersMap()).fields(params)
					.asObject(BeforeInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			// The body can still be null on a 200 when the mapper sees an error payload or cannot
			// parse it.
			return response.getBody();
		}

		return null;
	}

	public AfterInfo asAfterInfo() throws CyStorgesSdkException {

		if (option.getAppKey() == null || option.getAppKey().isEmpty() || option.getAppSecret() == null || option.getAppSecret().isEmpty()) {
			throw new CyStorgesSdkException("invalid appKey or appSecret");
		}

		// asFileInfo puts contextId in just before calling; a direct caller must include it in the
		// map passed to buildServerAfterRequest.
		if (afterRequest == null || !afterRequest.getParams().containsKey("contextId")) {
			throw new CyStorgesSdkException("contextId not found");
		}

		// Cloned for the same reason as in asBeforeInfo: the token stays out of afterRequest's
		// stored map.
		HashMap<String, Object> params = (HashMap<String, Object>) afterRequest.getParams().clone();

		// 构建 Token 认证
		String tokenUrl = String.format("%s?%s", afterRequest.getUrl(), this.getParameters(params));
		params.put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		HttpResponse<AfterInfo> response = null;
		try {
			// 调用接口
			response = Unirest.post(afterRequest.getUrl()).headers(logContextToHeadersMap()).fields(params).asObject(AfterInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			return response.getBody();
		}

		return null;
	}

	public CheckInfo check(String md5) {

		if (md5 == null || md5.isEmpty()) {
			throw new CyStorageException("empty md5");
		}

		// md5, appKey and expires are signed, then sent with the token as a GET query string.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("md5", md5);
		params.put("expires", this.getExpires(option.getDuration()));

		String _url = String.format("%s/v2/files/check", option.getServiceUrl());
		// 构建 Token 认证
		String tokenUrl = String.format("%s?%s", _url, this.getParameters(params));
		params.put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		HttpResponse<CheckInfo> response = null;
		try {
			response = Unirest.get(_url).headers(logContextToHeadersMap()).queryString(params).asObject(CheckInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			return response.getBody();
		}

		return null;
	}

	public ActionInfo deleteFile(String contextId) {

		if (contextId == null || contextId.isEmpty()) {
			throw new CyStorageException("empty contextId");
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires(option.getDuration()));

		// contextId sits in the URL path, so it is part of the signed string even though it is not
		// a parameter.
		String url = String.format("%s/v2/files/%s/delete", option.getServiceUrl(), contextId);
		// 构建 Token 认证
		String tokenUrl = String.format("%s?%s", url, this.getParameters(params));
		params.put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		HttpResponse<ActionInfo> response = null;
		try {
			response = Unirest.post(url).headers(logContextToHeadersMap()).fields(params).asObject(ActionInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			return response.getBody();
		}

		return null;
	}

	/**
	 * 获取文件
	 * 
	 * @param contextId
	 *            contextId
	 * @return FileInfo
	 */
	public FileInfo getFile(String contextId) {

		if (contextId == null || contextId.isEmpty()) {
			throw new CyStorageException("empty contextId");
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires(option.getDuration()));

		// As in deleteFile, the contextId in the path is covered by the signature.
		String url = String.format("%s/v2/files/%s/get", option.getServiceUrl(), contextId);
		// 构建 Token 认证
		String tokenUrl = String.format("%s?%s", url, this.getParameters(params));
		params.put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		HttpResponse<FileInfo> response = null;
		try {
			response = Unirest.get(url).headers(logContextToHeadersMap()).queryString(params).asObject(FileInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			return response.getBody();
		}

		return null;
	}

	/**
	 * 获取文件列表
	 * 
	 * @param page
	 *            页数
	 * @param limit
	 *            每页数
	 * @return FilesInfo
	 */
	public FilesInfo listFiles(int page, int limit) {

		// page and limit must both be at least 1; they are signed and sent as query parameters.
		if (page <= 0 || limit <= 0) {
			throw new CyStorageException("invalid page or limit");
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires(option.getDuration()));
		params.put("page", page);
		params.put("limit", limit);

		String url = String.format("%s/v2/files/list", option.getServiceUrl());
		String tokenUrl = String.format("%s?%s", url, this.getParameters(params));
		params.put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		HttpResponse<FilesInfo> response = null;
		try {
			response = Unirest.get(url).headers(logContextToHeadersMap()).queryString(params).asObject(FilesInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			return response.getBody();
		}

		// Failure yields an empty FilesInfo instead of null, unlike the single-item calls.
		return new FilesInfo();
	}

	/**
	 * 获取转换信息
	 * 
	 * @param convId
	 *            ConvId
	 * @return ConvertInfo
	 */
	public ConvertInfo getConvert(String convId) {

		if (convId == null || convId.isEmpty()) {
			throw new CyStorageException("empty convId");
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires(option.getDuration()));

		// convId is part of the path and therefore of the signed string.
		String url = String.format("%s/v2/converts/%s/get", option.getServiceUrl(), convId);
		// 构建 Token 认证
		String tokenUrl = String.format("%s?%s", url, this.getParameters(params));
		params.put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		HttpResponse<ConvertInfo> response = null;
		try {
			response = Unirest.get(url).headers(logContextToHeadersMap()).queryString(params).asObject(ConvertInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			return response.getBody();
		}

		return null;
	}

	/**
	 * 获取转换列表并分页
	 * 
	 * @param contextId
	 *            contextId
	 * @param page
	 *            页数
	 * @param limit
	 *            每页数
	 * @return ConvertsInfo
	 */
	public ConvertsInfo listConverts(String contextId, int page, int limit) {

		// Here contextId is a query parameter, not a path segment, and it is signed together with
		// page and limit.
		if (contextId == null || contextId.isEmpty() || page <= 0 || limit <= 0) {
			throw new CyStorageException("invalid parameters");
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", option.getAppKey());
		params.put("expires", this.getExpires(option.getDuration()));
		params.put("contextId", contextId);
		params.put("page", page);
		params.put("limit", limit);

		String url = String.format("%s/v2/converts/list", option.getServiceUrl());
		String tokenUrl = String.format("%s?%s", url, this.getParameters(params));
		params.put("token", TokenEncrypt.create(tokenUrl, option.getAppSecret()));

		HttpResponse<ConvertsInfo> response = null;
		try {
			response = Unirest.get(url).headers(logContextToHeadersMap()).queryString(params).asObject(ConvertsInfo.class);
		} catch (UnirestException e) {
			logger.error(e.getMessage(), e);
		}

		if (response == null) {

		} else if (response.getStatus() != 200) {

		} else {
			return response.getBody();
		}

		// As in listFiles, failure gives an empty object rather than null.
		return new ConvertsInfo();
	}

	private long getExpires() {
		return this.getExpires(option.getDuration());
	}

	/**
	 * Returns epoch milliseconds for now plus duration seconds; with duration 3600 and now at
	 * 1,000,000 ms the result is 4,600,000. A negative duration is not checked here and gives a
	 * time in the past.
	 */
	private long getExpires(int duration) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.SECOND, duration);
		return calendar.getTimeInMillis();
	}

	/**
	 * Key排序比较类
	 * 
	 */
	private class MapKeyComparator implements Comparator<String> {

		/**
		 * Plain String.compareTo, which orders by UTF-16 code unit, so uppercase letters sort
		 * before lowercase ones.
		 */
		@Override
		public int compare(String str1, String str2) {
			return str1.compareTo(str2);
		}
	}

	/**
	 * 拼接参数字符串
	 * 
	 * @param map
	 *            map
	 * @return String
	 */
	private String getParameters(Map<String, Object> map) {

		// Keys are sorted so that the signed string does not depend on HashMap order. Values are
		// written with toString and are not URL-encoded. For example, page=1, appKey=K and
		// expires=5 give "appKey=K&expires=5&page=1", and an empty map gives no pairs.
		Map<String, Object> sortMap = new TreeMap<String, Object>(new MapKeyComparator());
		sortMap.putAll(map);
		StringBuilder builder = new StringBuilder();

		int i = 0;
		for (String key : sortMap.keySet()) {
			i++;
			builder.append(String.format("%s=%s", key, sortMap.get(key)));
			// The counter puts & between pairs only, never after the last one.
			if (i != sortMap.size()) {
				builder.append("&");
			}
		}

		return builder.toString();
	}

	/**
	 * 设置Header中文件名
	 * 
	 * @param filename
	 *            filename
	 * @return Map
	 */
	private Map<String, String> setFilename(String filename) {

		Map<String, String> filenameMap = new HashMap<String, String>();

		try {
			// URLEncoder turns spaces into + and non-ASCII characters into UTF-8 percent escapes,
			// so "a b.txt" is sent as "a+b.txt"; if the encoding is unavailable, the raw name is
			// sent instead.
			filenameMap.put("X-Cystorage-Filename", URLEncoder.encode(filename, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			filenameMap.put("X-Cystorage-Filename", filename);
		}

		return filenameMap;
	}

}
