/*
 * Stand-in for the storage service that the SDK talks to; the real service can't be had here.
 * It keeps files, upload contexts and conversions in memory, checks appKey, expiry and the
 * HMAC-SHA1 token the SDK sends, and runs no document converter: a conversion is recorded and
 * finished at once.
 *
 * Run: java stubs/StorageServer.java <port> <appKey> <appSecret>   (port 0 picks a free one)
 * It prints the port it listens on.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StorageServer {

    static String appKey;
    static String appSecret;
    static long nextId = 1;
    static final Map<String, Context> contexts = new LinkedHashMap<>();
    static final Map<String, Context> stored = new LinkedHashMap<>();
    static final Map<String, Conversion> conversions = new LinkedHashMap<>();

    static class Context {
        String id;
        String filename;
        String md5;
        byte[] data = new byte[0];
        int status;
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
    }

    static class Conversion {
        String convId;
        String contextId;
        int convType;
        String convParams;
        int status = 2;
    }

    /** A failed request: the HTTP status and the message of the error JSON. */
    static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Text already written as JSON, put into an object or array as it is. */
    record Json(String text) {
    }

    record Answer(String contentType, byte[] body) {
    }

    static class Request {
        String method;
        String path;
        String rawQuery;
        String host;
        Map<String, String> params = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        HttpExchange exchange;
    }

    public static void main(String[] args) throws IOException {
        appKey = args[1];
        appSecret = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StorageServer::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Answer answer;
        try {
            Request request = read(exchange);
            synchronized (StorageServer.class) {
                answer = route(request);
            }
        } catch (Failure failure) {
            status = failure.code;
            answer = json(obj("code", failure.code, "message", failure.getMessage(),
                    "moreInfo", exchange.getRequestURI().getPath()));
        } catch (RuntimeException e) {
            status = 400;
            answer = json(obj("code", 400, "message", String.valueOf(e), "moreInfo", exchange.getRequestURI().getPath()));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType());
        exchange.sendResponseHeaders(status, answer.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body());
        }
    }

    static Answer route(Request r) throws Failure {
        String p = r.path;
        Matcher m;
        boolean get = r.method.equals("GET");
        if (get && p.equals("/")) {
            return json(obj("sdk", header(r, "X-Cystorage-Sdk"), "version", header(r, "X-Cystorage-Version"),
                    "appname", header(r, "appname"), "uid", header(r, "uid"), "openid", header(r, "openid"),
                    "sessionid", header(r, "sessionid"), "traceid", header(r, "traceid")));
        }
        if (get && p.equals("/v2/download")) {
            return zip(r);
        }
        if (get && (m = match("/v2/files/(\\d+)/getchunks", p)) != null) {
            Context c = context(m.group(1));
            List<String> chunks = new ArrayList<>();
            c.chunks.forEach((no, bytes) -> chunks.add(chunk(c, no)));
            return json(obj("contextId", c.id, "chunks", arr(chunks)));
        }
        if (!get && (m = match("/v2/files/(\\d+)/deletefile", p)) != null) {
            remove(context(m.group(1)));
            return json(quote(m.group(1) + " deleted"));
        }
        if (get && (m = match("/(\\d+)", p)) != null) {
            return download(r, m.group(1));
        }
        signed(r);
        if (!get && p.equals("/v2/files/upload/before")) {
            String filePath = required(r, "filePath");
            Context c = create(filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1));
            return json(obj("contextId", c.id));
        }
        if (!get && p.equals("/v2/files/prepare")) {
            return json(obj("contextId", create(r.params.get("filename")).id));
        }
        if (!get && p.equals("/v2/files/upload")) {
            return upload(r);
        }
        if (!get && p.equals("/v2/files/chunk/upload")) {
            Context c = context(required(r, "contextId"));
            int no = number(r, "chunk", -1);
            if (no < 0 || !r.files.containsKey("file")) {
                throw new Failure(400, "chunk and file are needed");
            }
            c.chunks.put(no, r.files.get("file"));
            c.status = 1;
            return json(chunk(c, no));
        }
        if (!get && p.equals("/v2/files/complete")) {
            Context c = context(required(r, "contextId"));
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            c.chunks.values().forEach(joined::writeBytes);
            String md5 = md5(joined.toByteArray());
            if (r.params.containsKey("md5") && !r.params.get("md5").equalsIgnoreCase(md5)) {
                c.status = 3;
                throw new Failure(400, "md5 mismatch");
            }
            if (r.params.containsKey("filename")) {
                c.filename = r.params.get("filename");
            }
            store(c, joined.toByteArray());
            return json(file(c));
        }
        if (get && p.equals("/v2/files/check")) {
            String md5 = required(r, "md5");
            Context same = stored.values().stream().filter(c -> c.md5.equals(md5)).findFirst().orElse(null);
            return json(obj("md5", md5, "exist", same != null, "contextId", same == null ? null : same.id));
        }
        if (get && (m = match("/v2/files/(\\d+)/get", p)) != null) {
            return json(file(context(m.group(1))));
        }
        if (get && p.equals("/v2/files/list")) {
            List<String> files = new ArrayList<>();
            stored.values().forEach(c -> files.add(file(c)));
            return json(obj("total", files.size(), "files", arr(page(r, files))));
        }
        if (!get && (m = match("/v2/files/(\\d+)/delete", p)) != null) {
            remove(context(m.group(1)));
            return json(obj("contextId", m.group(1), "result", true));
        }
        if (!get && (m = match("/v2/files/metadata/(\\d+)/analyze", p)) != null) {
            Context c = context(m.group(1));
            String type = c.filename == null ? null : URLConnection.guessContentTypeFromName(c.filename);
            return json(obj("contextId", c.id, "filename", c.filename, "length", c.data.length, "md5", c.md5,
                    "contentType", type == null ? "application/octet-stream" : type));
        }
        if (!get && p.equals("/v2/files/upload/after")) {
            Conversion conv = convert(context(required(r, "contextId")), number(r, "convType", 32), convParams(r));
            return json(obj("contextId", conv.contextId, "convId", conv.convId));
        }
        return serveConversionsAndMonitors(r, get, p);
    }

    static Answer serveConversionsAndMonitors(Request r, boolean get, String p) throws Failure {
        Matcher m;
        if (!get && p.equals("/v2/converts/start")) {
            Context c = context(required(r, "contextId"));
            Conversion conv = convert(c, number(r, "convType", null), convParams(r));
            return json(obj("total", 1, "contextId", c.id, "converts", arr(List.of(conversion(conv, true)))));
        }
        if (get && (m = match("/v2/converts/(\\d+)/get", p)) != null) {
            Conversion conv = conversions.get(m.group(1));
            if (conv == null) {
                throw new Failure(404, "conversion not found");
            }
            return json(conversion(conv, true));
        }
        if (get && p.equals("/v2/converts/list")) {
            List<String> list = conversionsOf(context(required(r, "contextId")).id, true);
            return json(obj("total", list.size(), "contextId", r.params.get("contextId"), "converts", arr(page(r, list))));
        }
        if (get && p.equals("/v2/status/convert/get")) {
            String contextId = context(required(r, "contextId")).id;
            int convType = number(r, "convType", null);
            String convParams = convParams(r);
            for (Conversion conv : conversions.values()) {
                if (conv.contextId.equals(contextId) && conv.convType == convType && Objects.equals(conv.convParams, convParams)) {
                    return json(conversion(conv, false));
                }
            }
            throw new Failure(404, "conversion not found");
        }
        if (get && p.equals("/v2/status/convert/list")) {
            List<String> list = conversionsOf(context(required(r, "contextId")).id, false);
            return json(obj("total", list.size(), "conversionStateInfo", arr(list)));
        }
        if (get && (m = match("/v2/monitors/(\\d+)/get", p)) != null) {
            Context c = context(m.group(1));
            return json(obj("contextId", c.id, "status", c.status, "filename", c.filename, "length", c.data.length));
        }
        if (get && p.equals("/v2/monitors/list")) {
            int status = number(r, "status", null);
            List<String> list = new ArrayList<>();
            contexts.values().stream().filter(c -> c.status == status)
                    .forEach(c -> list.add(obj("contextId", c.id, "status", c.status)));
            return json(obj("total", list.size(), "monitors", arr(page(r, list))));
        }
        if (!get && p.equals("/v2/monitors/update")) {
            Context c = context(required(r, "contextId"));
            c.status = number(r, "status", null);
            return json(obj("contextId", c.id, "status", c.status));
        }
        if (!get && (m = match("/v2/files/(MD5/)?(\\w+)/duplicate", p)) != null) {
            Context base = base(m);
            Context self = m.group(1) == null ? base : null;
            List<String> sames = new ArrayList<>();
            stored.values().stream().filter(c -> c != self && c.md5.equals(base.md5))
                    .forEach(c -> sames.add(obj("contextId", c.id, "filename", c.filename)));
            return json(obj("contextId", m.group(1) == null ? base.id : null, "similarity", sames.isEmpty() ? 0 : 100,
                    "sames", arr(sames)));
        }
        if (get && (m = match("/v2/files/(MD5/)?(\\w+)/similars", p)) != null) {
            Context base = base(m);
            Context self = m.group(1) == null ? base : null;
            List<Map.Entry<String, Integer>> scores = new ArrayList<>();
            stored.values().stream().filter(c -> c != self)
                    .forEach(c -> scores.add(Map.entry(c.id, similarity(base.data, c.data))));
            scores.removeIf(score -> score.getValue() == 0);
            scores.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            List<String> list = new ArrayList<>();
            scores.forEach(score -> list.add(obj("contextId", score.getKey(), "similarity", score.getValue())));
            return json(arr(page(r, list)).text());
        }
        throw new Failure(404, "no route " + r.method + " " + p);
    }

    /** Checks appKey, expiry and the token over the URL and the sorted parameters. */
    static void signed(Request r) throws Failure {
        TreeMap<String, String> sorted = new TreeMap<>(r.params);
        sorted.remove("token");
        sorted.remove("file");
        StringBuilder signed = new StringBuilder("http://" + r.host + r.path + "?");
        sorted.forEach((key, value) -> signed.append(key).append('=').append(value).append('&'));
        signed.setLength(signed.length() - 1);
        authorize(r, signed.toString(), r.params.get("token"));
    }

    static void authorize(Request r, String signed, String token) throws Failure {
        if (!appKey.equals(r.params.get("appKey"))) {
            throw new Failure(401, "bad appKey");
        }
        long expires;
        try {
            expires = Long.parseLong(r.params.getOrDefault("expires", ""));
        } catch (NumberFormatException e) {
            throw new Failure(401, "missing expires");
        }
        if (expires < System.currentTimeMillis()) {
            throw new Failure(401, "expired");
        }
        if (!hmac(signed).equals(token)) {
            throw new Failure(401, "bad token");
        }
    }

    static Answer download(Request r, String contextId) throws Failure {
        String raw = r.rawQuery == null ? "" : r.rawQuery;
        int at = raw.lastIndexOf("&token=");
        if (at < 0) {
            throw new Failure(401, "missing token");
        }
        authorize(r, "http://" + r.host + r.path + "?" + decode(raw.substring(0, at).replace("+", "%2B")),
                raw.substring(at + 7));
        return new Answer("application/octet-stream", context(contextId).data);
    }

    static Answer upload(Request r) throws Failure {
        byte[] data = r.files.get("file");
        if (data == null) {
            throw new Failure(400, "file is needed");
        }
        Context c = r.params.containsKey("contextId") ? context(r.params.get("contextId")) : create(null);
        String header = header(r, "X-Cystorage-Filename");
        c.filename = header != null ? decode(header) : r.fileNames.get("file");
        store(c, data);
        return json(file(c, "token", hmac(c.id)));
    }

    static Answer zip(Request r) throws Failure {
        String list = required(r, "filelist");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Matcher entry = Pattern.compile("\\{[^}]*}").matcher(list);
            while (entry.find()) {
                Map<String, String> fields = new HashMap<>();
                Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(entry.group());
                while (field.find()) {
                    fields.put(field.group(1), unescape(field.group(2)));
                }
                Context c = context(fields.getOrDefault("contextId", ""));
                zip.putNextEntry(new ZipEntry(fields.getOrDefault("filename", c.filename)));
                zip.write(c.data);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new Failure(400, e.getMessage());
        }
        return new Answer("application/zip", bytes.toByteArray());
    }

    static Context create(String filename) {
        Context c = new Context();
        c.id = String.valueOf(nextId++);
        c.filename = filename;
        contexts.put(c.id, c);
        return c;
    }

    static void store(Context c, byte[] data) {
        c.data = data;
        c.md5 = md5(data);
        c.status = 2;
        stored.remove(c.id);
        stored.put(c.id, c);
    }

    static void remove(Context c) {
        contexts.remove(c.id);
        stored.remove(c.id);
    }

    static Context context(String id) throws Failure {
        Context c = contexts.get(id);
        if (c == null) {
            throw new Failure(404, "context not found: " + id);
        }
        return c;
    }

    /**
     * The file a duplicate or similar search starts from: by contextId, or the first stored with the MD5.
     * Only the contextId form leaves that file out of the answer.
     */
    static Context base(Matcher m) throws Failure {
        if (m.group(1) == null) {
            return context(m.group(2));
        }
        return stored.values().stream().filter(c -> c.md5.equalsIgnoreCase(m.group(2))).findFirst()
                .orElseThrow(() -> new Failure(404, "md5 not found: " + m.group(2)));
    }

    static Conversion convert(Context c, int convType, String convParams) {
        Conversion conv = new Conversion();
        conv.convId = String.valueOf(nextId++);
        conv.contextId = c.id;
        conv.convType = convType;
        conv.convParams = convParams;
        conversions.put(conv.convId, conv);
        return conv;
    }

    static List<String> conversionsOf(String contextId, boolean withId) {
        List<String> list = new ArrayList<>();
        conversions.values().stream().filter(conv -> conv.contextId.equals(contextId))
                .forEach(conv -> list.add(conversion(conv, withId)));
        return list;
    }

    static String conversion(Conversion conv, boolean withId) {
        return obj("convId", withId ? conv.convId : null, "contextId", conv.contextId, "convType", conv.convType,
                "convParams", conv.convParams, "status", conv.status);
    }

    static String file(Context c, Object... more) {
        Object[] pairs = {"contextId", c.id, "filename", c.filename, "md5", c.md5, "length", c.data.length, "status", c.status};
        Object[] all = Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return obj(all);
    }

    static String chunk(Context c, int no) {
        return obj("contextId", c.id, "chunkNo", no, "length", c.chunks.get(no).length);
    }

    /** Percent of equal bytes at equal offsets, over the longer length. */
    static int similarity(byte[] a, byte[] b) {
        int longer = Math.max(a.length, b.length);
        int equal = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            equal += a[i] == b[i] ? 1 : 0;
        }
        return longer == 0 ? 0 : (int) (equal * 100L / longer);
    }

    static List<String> page(Request r, List<String> all) throws Failure {
        int page = number(r, "page", 1);
        int limit = number(r, "limit", 10);
        if (page < 1 || limit < 1) {
            throw new Failure(400, "bad page or limit");
        }
        long from = (long) (page - 1) * limit;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + limit));
    }

    static String required(Request r, String name) throws Failure {
        String value = r.params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, name + " is needed");
        }
        return value;
    }

    /** An empty convParams counts as none: the SDK leaves empty values out of its requests. */
    static String convParams(Request r) {
        String value = r.params.get("convParams");
        return value == null || value.isEmpty() ? null : value;
    }

    static int number(Request r, String name, Integer fallback) throws Failure {
        String value = r.params.get(name);
        if (value == null && fallback != null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Failure(400, name + " must be a number");
        }
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static String header(Request r, String name) {
        return r.exchange.getRequestHeaders().getFirst(name);
    }

    static Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.exchange = exchange;
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.rawQuery = exchange.getRequestURI().getRawQuery();
        r.host = exchange.getRequestHeaders().getFirst("Host");
        form(r.rawQuery, r.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            multipart(body, boundary.group(1), r);
        } else {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Text parts go into params; parts with a filename into files. */
    static void multipart(byte[] body, String boundary, Request r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (filename.find()) {
                    r.files.put(name.group(1), content);
                    r.fileNames.put(name.group(1), filename.group(1));
                } else {
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        search:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static String hmac(String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Answer json(String text) {
        return new Answer("application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static String obj(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) {
                out.append(out.length() > 1 ? "," : "").append(quote((String) pairs[i])).append(':')
                        .append(value instanceof String s ? quote(s) : value instanceof Json j ? j.text() : value);
            }
        }
        return out.append('}').toString();
    }

    static Json arr(List<String> items) {
        return new Json("[" + String.join(",", items) + "]");
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    static String unescape(String text) {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String ch = e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e.equals("r") ? "\r" : e;
            m.appendReplacement(out, Matcher.quoteReplacement(ch));
        }
        return m.appendTail(out).toString();
    }
}
