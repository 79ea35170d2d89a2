/*
 * Holds the settings every HttpRequest reads when it is sent: one Apache client shared by all
 * requests, the default headers, the mapper and two timeouts. get and post start a request.
 */
package cn.zalvavik.mashape.unirest.http;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Process-wide settings and the entry to build requests.
 */
public class Unirest {
    static final CloseableHttpClient client = HttpClients.createDefault();
    static final Map<String, String> defaultHeaders = new LinkedHashMap<String, String>();
    static ObjectMapper objectMapper;
    /**
     * -1 leaves the timeout undefined in RequestConfig, so the client's default applies until
     * setTimeouts is called.
     */
    static int connectionTimeout = -1;
    static int socketTimeout = -1;

    public static void setObjectMapper(ObjectMapper mapper) {
        objectMapper = mapper;
    }

    /**
     * Both timeouts are in milliseconds.
     */
    public static void setTimeouts(long connectionTimeout, long socketTimeout) {
        // Values above Integer.MAX_VALUE are capped there, so 3000000000 becomes 2147483647.
        // Negative values pass through unchanged.
        Unirest.connectionTimeout = (int) Math.min(connectionTimeout, Integer.MAX_VALUE);
        Unirest.socketTimeout = (int) Math.min(socketTimeout, Integer.MAX_VALUE);
    }

    public static void setDefaultHeader(String name, String value) {
        synchronized (defaultHeaders) {
            defaultHeaders.put(name, value);
        }
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(HttpMethod.GET, url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(HttpMethod.POST, url);
    }
}
