/*
 * Tests the HTTP cache against a local HttpServer, where each fixed path serves one caching case.
 * The cases are ETag revalidation, max-age, a future or past Expires, gzip and deflate bodies, and
 * a 404. A per-path hit counter shared by all tests shows whether the cache went to the server or
 * answered from what it held. Paths used by more than one test are checked by the change in count
 * rather than its total. Other tests cover translation through the default registry, force-cache
 * mode, connect failures, a cache control that marks URLs unreachable, sticky entries, and
 * dumping, restoring and copying caches.
 */
package com.tallarix.common.connection.util.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpInfoCacheTest {
    static HttpServer server;
    /**
     * Keyed by context path. A concurrent map is used because server handler threads update it
     * while tests read it.
     */
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /**
     * Each handler is wrapped so the hit is counted before it runs and the exchange is closed
     * after it returns, including after an early return.
     */
    static void serve(String path, Handler handler) {
        server.createContext(path, exchange -> {
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            handler.handle(exchange);
            exchange.close();
        });
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For HttpServer, -1 means no body, which a 304 needs; 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String httpDate(long time) {
        // HTTP dates need English day and month names in GMT.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/etag", ex -> {
            // A matching If-None-Match gets a bodiless 304, so the test can see revalidation keep
            // the bytes already held.
            if ("\"v1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                send(ex, 304, new byte[0]);
                return;
            }
            ex.getResponseHeaders().add("ETag", "\"v1\"");
            // 1_000_000_000_000 ms is a whole second, so it survives the header's one-second
            // resolution and compares exactly.
            ex.getResponseHeaders().add("Last-Modified", httpDate(1_000_000_000_000L));
            ex.getResponseHeaders().add("Cache-Control", "no-cache");
            send(ex, 200, text("etag body"));
        });
        serve("/max-age", ex -> {
            ex.getResponseHeaders().add("Cache-Control", "private, max-age=60, must-revalidate");
            send(ex, 200, text("max-age body"));
        });
        serve("/expires-later", ex -> {
            // Expires is worked out on each request relative to the current time, so it stays a
            // minute ahead or behind.
            ex.getResponseHeaders().add("Expires", httpDate(System.currentTimeMillis() + 60000));
            send(ex, 200, text("later"));
        });
        serve("/expired", ex -> {
            ex.getResponseHeaders().add("Expires", httpDate(System.currentTimeMillis() - 60000));
            send(ex, 200, text("expired"));
        });
        serve("/gzip", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Closing the stream writes the gzip trailer before the bytes are taken.
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write(text("gzip body"));
            }
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            send(ex, 200, body.toByteArray());
        });
        serve("/deflate", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(body)) {
                deflate.write(text("deflate body"));
            }
            ex.getResponseHeaders().add("Content-Encoding", "deflate");
            send(ex, 200, body.toByteArray());
        });
        serve("/missing", ex -> send(ex, 404, text("not here")));
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static URL url(String path) throws MalformedURLException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    static String body(ConnectionInfo info) throws IOException {
        return new String(info.getCachedBytes(), StandardCharsets.UTF_8);
    }

    static int hits(String path) {
        // An unhit path yields 0 without being added to the map.
        return hits.getOrDefault(path, new AtomicInteger()).get();
    }

    @Test
    void defaultCacheFetchesThroughTheTranslatorRegistryAndRevalidatesWithETag() throws Exception {
        IURLTranslator translator = u -> url(u.substring("device:/".length()));
        URLTranslatorRegistry.getDefault().registerTranslator("device:/", translator);
        try {
            ICacheableInfo info = HttpInfoCache.getDefault().getCacheableInfo("device://etag");
            // Looking up the translated key and the plain URL yields the same entry.
            assertSame(info, HttpInfoCache.getDefault().getInfo(url("/etag")));
            ConnectionInfo first = info.attemptConnection();
            assertTrue(first.isModified());
            assertEquals("\"v1\"", first.geteTag());
            assertEquals(1_000_000_000_000L, first.getLastModified());
            assertEquals("etag body", body(first));

            // no-cache: asked again at once, and the 304 keeps the bytes already held
            ConnectionInfo second = info.attemptConnection();
            // The 304 returns the same ConnectionInfo, now marked not modified, so there are
            // exactly two hits: the fetch and the revalidation.
            assertSame(first, second);
            assertFalse(second.isModified());
            assertEquals("etag body", body(second));
            assertEquals(2, hits("/etag"));
        } finally {
            URLTranslatorRegistry.getDefault().unregisterTranslator("device:/", translator);
        }
    }

    @Test
    void maxAgeAndExpiresDecideWhenToAskAgain() throws Exception {
        HttpInfoCache cache = new HttpInfoCache();
        int before = hits("/max-age");
        ICacheableInfo maxAge = cache.getInfo(url("/max-age"));
        assertEquals("max-age body", body(maxAge.attemptConnection()));
        // max-age=60 lets the second call answer from the cache, so the count rises by one only.
        maxAge.attemptConnection();
        assertEquals(before + 1, hits("/max-age"));

        before = hits("/expires-later");
        ICacheableInfo later = cache.getInfo(url("/expires-later"));
        later.attemptConnection();
        later.attemptConnection();
        assertEquals(before + 1, hits("/expires-later"));

        // A past Expires sends every call to the server. The total of 2 holds because no other
        // test uses this path.
        ICacheableInfo expired = cache.getInfo(url("/expired"));
        expired.attemptConnection();
        expired.attemptConnection();
        assertEquals(2, hits("/expired"));

        // force cache answers from what is held without asking
        before = hits("/expired");
        // The flag set on the cache is seen by an entry made before it was set.
        cache.setForceCache(true);
        assertTrue(expired.isForceCache());
        assertEquals("expired", body(expired.attemptConnection()));
        assertEquals(before, hits("/expired"));
    }

    @Test
    void compressedBodiesAreInflated() throws Exception {
        HttpInfoCache cache = new HttpInfoCache();
        assertEquals("gzip body", body(cache.getInfo(url("/gzip")).attemptConnection()));
        assertEquals("deflate body", body(cache.getInfo(url("/deflate")).attemptConnection()));
    }

    @Test
    void failuresThrowAndConnectFailuresShortCutLaterCalls() throws Exception {
        HttpInfoCache cache = new HttpInfoCache();
        CacheableHttpInfo missing = (CacheableHttpInfo) cache.getInfo(url("/missing"));
        // The status code appears in the exception message.
        IOException error = assertThrows(IOException.class, missing::attemptConnection);
        assertTrue(error.getMessage().contains("404"));

        // 198.51.100.2 is on the test network but nobody holds it, so connecting times out
        URL silent = new URL("http://198.51.100.2:8080/x");
        CacheableHttpInfo timedOut = (CacheableHttpInfo) cache.getInfo(silent);
        assertThrows(SocketTimeoutException.class, () -> timedOut.attemptConnection(200));
        // The timeout is recorded against the URL in the cache.
        assertTrue(cache.isConnectFailure(silent));
        long start = System.currentTimeMillis();
        // Even with a 5000 ms timeout, both calls finish within 900 ms because the recorded
        // failure is reused. With true, the same failure yields null, since nothing is held.
        assertThrows(SocketTimeoutException.class, () -> timedOut.attemptConnection(5000));
        assertNull(timedOut.attemptConnection(true));
        assertTrue(System.currentTimeMillis() - start < 900);

        // a cache control may declare a URL unreachable, and the held value is then used
        HttpInfoCache controlled = new HttpInfoCache(u -> u.getPath().equals("/gzip"));
        CacheableHttpInfo held = (CacheableHttpInfo) controlled.getInfo(url("/gzip"));
        ConnectionInfo value = new ConnectionInfo();
        // The value installed with setOldInfo is returned when true is passed. Without the flag,
        // the call throws SocketTimeoutException.
        held.setOldInfo(value);
        assertSame(value, held.attemptConnection(true));
        assertThrows(SocketTimeoutException.class, held::attemptConnection);
    }

    @Test
    void stickyEntriesSurviveClearingAndEntriesSurviveADumpAndAddAll(@TempDir Path dir) throws Exception {
        HttpInfoCache cache = new HttpInfoCache();
        ICacheableInfo sticky = cache.getInfo(url("/max-age"));
        sticky.setSticky(true);
        // Both entries are fetched first so that they hold bytes to dump and copy.
        sticky.attemptConnection().getCachedBytes();
        ICacheableInfo plain = cache.getInfo(url("/expires-later"));
        plain.attemptConnection().getCachedBytes();
        BasicPreCachedInfo preCached = new BasicPreCachedInfo(new ConnectionInfo());
        cache.getCacheMap().put("pre:cached", preCached);

        // Dump and restore keep URL entries with their bytes, and the restored cache can still
        // record connect failures.
        File dump = cache.dumpToTempFile(dir.toFile());
        HttpInfoCache restored = HttpInfoCache.restoreFromTempFile(dump);
        assertTrue(restored.contains(url("/max-age").toExternalForm()));
        assertEquals("max-age body", body(restored.getInfo(url("/max-age")).getCachedValue()));
        restored.registerConnectFailure(url("/max-age"), System.currentTimeMillis());
        assertTrue(restored.isConnectFailure(url("/max-age")));
        // A file that does not exist restores to null.
        assertNull(HttpInfoCache.restoreFromTempFile(new File(dir.toFile(), "none")));

        HttpInfoCache other = new HttpInfoCache();
        // URL entries are copied into new objects with the same bytes, while the pre-cached entry
        // is carried over as the same instance.
        other.addAll(cache, false);
        ICacheableInfo copied = other.getInfo(url("/expires-later"));
        assertNotSame(plain, copied);
        assertEquals("later", body(copied.getCachedValue()));
        assertSame(preCached, other.getCacheMap().get("pre:cached"));

        // clearCache(false) keeps sticky entries; clearCache(true) removes them as well.
        cache.clearCache(false);
        assertTrue(cache.contains(url("/max-age").toExternalForm()));
        assertFalse(cache.contains(url("/expires-later").toExternalForm()));
        cache.clearCache(true);
        assertTrue(cache.isEmpty());
        // An empty cache writes no dump and returns null.
        assertNull(new HttpInfoCache().dumpToTempFile(dir.toFile()));
    }
}
