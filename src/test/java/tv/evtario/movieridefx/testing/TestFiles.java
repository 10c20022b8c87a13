/*
 * Test helpers: zip builds archive bytes from a name-to-bytes map and write stores bytes to a
 * file. serve and url start and address a loopback HTTP server that answers from a path-to-bytes
 * map. waitFor polls a condition while it runs Robolectric's main looper.
 */
package tv.evtario.movieridefx.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers the tests share: zips made at run time, a local HTTP server on 127.0.0.1, and waiting
 * for work that ends on the main looper.
 */
public final class TestFiles {

    private TestFiles() {
    }

    /** A zip holding the given entries (name to bytes). */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        // Entries follow the map's iteration order. An empty map makes close throw ZipException,
        // because java.util.zip writes no zip without entries.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** Serves each path of the map with status 200; any other path gets 404. */
    public static HttpServer serve(final Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the decoded path is looked up, so /a.zip?x=1 is served the bytes for /a.zip;
            // map keys need a leading slash.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // An empty body gives length 0, which HttpServer treats as a chunked response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked first, so one that is already true returns at once. Each miss
        // runs the queued main-looper tasks, then sleeps 10 ms so background threads can progress.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
