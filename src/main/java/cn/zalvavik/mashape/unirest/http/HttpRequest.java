/*
 * Builds one HTTP call step by step and runs it through Unirest's shared client. The fluent
 * methods only record data: query values go straight onto the url, while headers and form fields
 * go into insertion-ordered maps. One of asString, asObject or asBinary then calls send, which
 * applies the timeouts, default headers and body, reads the whole reply into memory and returns
 * its status with a String, a mapped object or a stream.
 */
package cn.zalvavik.mashape.unirest.http;

import cn.zalvavik.mashape.unirest.http.exceptions.UnirestException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One request: headers, query values and form fields, sent when an as* method is called.
 */
public class HttpRequest {
    private final HttpMethod method;
    private final StringBuilder url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public HttpRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = new StringBuilder(url);
    }

    public HttpRequest headers(Map<String, String> headers) {
        if (headers != null) {
            // putAll replaces an earlier value for the same name. Null values are stored here but
            // skipped in send.
            this.headers.putAll(headers);
        }
        return this;
    }

    public HttpRequest queryString(String name, Object value) {
        if (value != null) {
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value.toString()));
        }
        return this;
    }

    public HttpRequest queryString(Map<String, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                queryString(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public HttpRequest field(String name, Object value) {
        if (value != null) {
            // Null values are dropped. A repeated name replaces the value and keeps its first
            // position in the map.
            fields.put(name, value);
        }
        return this;
    }

    public HttpRequest fields(Map<String, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                field(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public HttpResponse<String> asString() throws UnirestException {
        return send(null);
    }

    /**
     * Reads the body text through the mapper given to Unirest.setObjectMapper.
     */
    public <T> HttpResponse<T> asObject(Class<T> responseClass) throws UnirestException {
        return send(responseClass);
    }

    public HttpResponse<InputStream> asBinary() throws UnirestException {
        return send(InputStream.class);
    }

    /**
     * responseClass null gives the body text as it is; InputStream.class gives the bytes.
     */
    @SuppressWarnings("unchecked")
    private <T> HttpResponse<T> send(Class<?> responseClass) throws UnirestException {
        RequestBuilder builder;
        try {
            // RequestBuilder rejects a malformed url with IllegalArgumentException, which is
            // rethrown as the checked UnirestException.
            builder = RequestBuilder.create(method.name()).setUri(url.toString());
        } catch (IllegalArgumentException e) {
            throw new UnirestException(e);
        }
        builder.setConfig(RequestConfig.custom().setConnectTimeout(Unirest.connectionTimeout)
                .setSocketTimeout(Unirest.socketTimeout).build());
        // Locks the same map that Unirest.setDefaultHeader locks, so a header added during the
        // copy cannot break the iteration.
        synchronized (Unirest.defaultHeaders) {
            for (Map.Entry<String, String> header : Unirest.defaultHeaders.entrySet()) {
                builder.setHeader(header.getKey(), header.getValue());
            }
        }
        // Per-request headers are set after the defaults, and RequestBuilder.setHeader replaces a
        // header of the same name, so a request value overrides a default.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                builder.setHeader(header.getKey(), header.getValue());
            }
        }
        if (!fields.isEmpty()) {
            builder.setEntity(body());
        }
        // try-with-resources closes the response only after the entity has been read fully into
        // raw, which is why the stream from asBinary stays readable afterwards.
        try (CloseableHttpResponse response = Unirest.client.execute(builder.build())) {
            // Every status, error codes included, is returned rather than thrown; only I/O
            // failures become UnirestException here.
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A reply without an entity yields zero bytes, so asString gives an empty string. Text
            // is decoded as UTF-8 whatever charset the reply declares.
            byte[] raw = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            if (responseClass == InputStream.class) {
                return new HttpResponse<T>(status, (T) new ByteArrayInputStream(raw));
            }
            String text = new String(raw, StandardCharsets.UTF_8);
            // The cast to T holds because asString passes null and receives the text, while
            // asObject passes the class that the mapper builds.
            return new HttpResponse<T>(status, (T) (responseClass == null ? text : Unirest.objectMapper.readValue(text, responseClass)));
        } catch (IOException e) {
            throw new UnirestException(e);
        }
    }

    private HttpEntity body() {
        boolean multipart = false;
        for (Object value : fields.values()) {
            // Scans every field: a single File or byte[] value anywhere switches the whole body to
            // multipart, so {name: "a", data: byte[]} is sent as two parts.
            multipart |= value instanceof File || value instanceof byte[];
        }
        if (!multipart) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                // toString never meets null, since field drops null values; an Integer 1 is sent
                // as "1".
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
            }
            return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
        }
        // RFC6532 mode lets part headers such as file names carry UTF-8 text.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.RFC6532).setCharset(StandardCharsets.UTF_8);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof File) {
                builder.addBinaryBody(entry.getKey(), (File) value, ContentType.APPLICATION_OCTET_STREAM, ((File) value).getName());
            } else if (value instanceof byte[]) {
                // A byte[] has no name of its own, so the field name doubles as the part's file
                // name.
                builder.addBinaryBody(entry.getKey(), (byte[]) value, ContentType.APPLICATION_OCTET_STREAM, entry.getKey());
            } else {
                builder.addTextBody(entry.getKey(), value.toString(), ContentType.create("text/plain", StandardCharsets.UTF_8));
            }
        }
        return builder.build();
    }

    /**
     * The JVM always supports UTF-8, so the catch only satisfies the checked exception. Spaces
     * come out as '+'.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
