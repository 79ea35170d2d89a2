/*
 * Shared helpers for the SDK tests. start runs the server in a child JVM only on the first call
 * and applies the SDK's static settings on every call. The other helpers write UTF-8 files into
 * one temp folder, compute a lowercase hex MD5 of a text, and read a stream fully as UTF-8.
 */
package cn.zalvavik.cystorage.sdk;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Starts stubs/StorageServer.java once for the whole test run, stops it when the JVM ends, and
 * points CyStorage at it.
 */
public class StandIn {
    public static final String APP_KEY = "test-key";
    public static final String APP_SECRET = "test-secret";
    private static String host;
    private static File folder;

    public static synchronized String start() throws IOException {
        if (host == null) {
            // The source file is given by a relative path, so the run must start in the project
            // root. Error output is merged into standard output, so a launch error shows up as the
            // first line.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/StorageServer.java", "0", APP_KEY, APP_SECRET).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The first output line must be the port; any other text, or the end of output, counts
            // as a failed start.
            String port = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (port == null || !port.matches("\\d+")) {
                throw new IOException("stand-in did not start: " + port);
            }
            host = "http://127.0.0.1:" + port;
            folder = Files.createTempDirectory("cystorage").toFile();
        }
        // These are set again on every call, not just the first, so each test begins with these
        // values even if an earlier test changed them.
        CyStorage.setHost(host);
        CyStorage.setAppKey(APP_KEY);
        CyStorage.setAppSecret(APP_SECRET);
        CyStorage.setDuration(3600);
        return host;
    }

    /**
     * folder is set only by start, so start must have run before this.
     */
    public static File file(String name, String content) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String md5(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros, so the hex is always 32 characters; the signum 1 keeps the
        // number positive.
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops once read returns no bytes, or -1 at the end, and then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
