/*
 * Covers caches for local data. A CacheableFileInfo rereads its file only when the modification
 * time moves and tracks who references it. A GarbageCollectingCache drops entries once they are
 * unreferenced and idle. A soft-reference map works together with a reference-queue notify
 * handler. Tests use temp files and new caches, so they share no state; the collection test sleeps
 * in real time because the cleanup is timed.
 */
package com.tallarix.common.connection.util.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalCacheTest {

    @Test
    void fileInfoRereadsTheFileWhenItChanges(@TempDir Path dir) throws Exception {
        File file = dir.resolve("data.txt").toFile();
        Files.writeString(file.toPath(), "one");
        CacheableFileInfo info = new CacheableFileInfo(new HttpInfoCache(), file.toURI().toURL());
        ConnectionInfo first = info.attemptConnection();
        assertEquals("one", new String(first.getCachedBytes(), StandardCharsets.UTF_8));
        // With the file unchanged, the same ConnectionInfo object comes back.
        assertSame(first, info.attemptConnection());

        Files.writeString(file.toPath(), "two");
        // The modification time is pushed 5 s ahead so the change is seen even where file
        // timestamps are coarse and both writes land in the same tick.
        file.setLastModified(first.getLastModified() + 5000);
        assertEquals("two", new String(info.attemptConnection().getCachedBytes(), StandardCharsets.UTF_8));

        info.clearCache();
        // Clearing drops the held value, so nothing is cached until the next read.
        assertNull(info.getCachedValue());
        file.delete();
        // Repeated calls keep throwing for the missing file, and building an info from the missing
        // File throws as well.
        assertThrows(FileNotFoundException.class, info::attemptConnection);
        assertThrows(FileNotFoundException.class, info::attemptConnection);
        assertThrows(FileNotFoundException.class, () -> new CacheableFileInfo(file));
    }

    @Test
    void fileInfoTracksItsReferences(@TempDir Path dir) throws Exception {
        File file = dir.resolve("data.txt").toFile();
        Files.writeString(file.toPath(), "x");
        CacheableFileInfo info = new CacheableFileInfo(file);
        Object holder = new Object();
        // addReference returns true only for a new holder; a repeat holder or null is refused.
        assertTrue(info.addReference(holder));
        assertFalse(info.addReference(holder));
        assertFalse(info.addReference(null));
        assertTrue(info.isReferenced());
        long before = System.currentTimeMillis();
        // The first removal succeeds and stamps the time, and a second removal of the same holder
        // returns false.
        assertTrue(info.removeReference(holder));
        assertFalse(info.removeReference(holder));
        assertFalse(info.isReferenced());
        assertTrue(info.getLastRefRemovedTime() >= before);
    }

    @Test
    void garbageCollectingCacheDropsEntriesOnceUnreferencedAndIdle() throws Exception {
        GarbageCollectingCache released = new GarbageCollectingCache();
        ICacheableInfo a = new BasicPreCachedInfo();
        released.put("a", a);
        assertTrue(released.addReference("a", this));
        assertFalse(released.addReference("a", this));
        // The entry ends up unreferenced, so the cleanup should drop it.
        released.removeReference("a", this);

        // a reference taken again before the cleanup runs keeps the entry
        GarbageCollectingCache held = new GarbageCollectingCache();
        ICacheableInfo b = new BasicPreCachedInfo();
        held.put("b", b);
        held.addReference("b", this);
        held.removeReference("b", this);
        // Taking the reference again before cleanup keeps b in the cache.
        held.addReference("b", this);

        // the cleanup runs 5 s after the last reference went; get() would put it off, so wait
        Thread.sleep(6500);
        assertNull(released.get("a"));
        assertSame(b, held.get("b"));
    }

    @Test
    void softReferenceMapHoldsValuesAndHandsInfosItsNotifyHandler() throws Exception {
        ConcurrentSoftReferenceHashMap<String, ICacheableInfo> map = new ConcurrentSoftReferenceHashMap<String, ICacheableInfo>();
        BasicPreCachedInfo first = new BasicPreCachedInfo(new ConnectionInfo());
        // put returns the earlier value, as Map.put does, and null for a new key.
        assertNull(map.put("k", first));
        BasicPreCachedInfo second = new BasicPreCachedInfo();
        assertSame(first, map.put("k", second));
        assertSame(second, map.get("k"));
        assertTrue(map.containsKey("k"));
        Map.Entry<String, ICacheableInfo> entry = map.entrySet().iterator().next();
        map.remove("k");
        assertEquals(0, map.size());
        // An entry taken before removal still yields its value afterwards, though the map is
        // empty.
        assertSame(second, entry.getValue());

        AtomicInteger notified = new AtomicInteger();
        // notifyReferenceQueue is overridden to count calls, so the test can see whether
        // notifications arrive.
        ReferenceQueueNotifyHandler handler = new ReferenceQueueNotifyHandler(map) {
            @Override
            public void notifyReferenceQueue() {
                notified.incrementAndGet();
            }
        };
        FinalizableCacheableHttpInfo info = new FinalizableCacheableHttpInfo(new HttpInfoCache(), new File("x").toURI().toURL());
        // Before registration, this call does not reach the handler. After it, one call gives
        // exactly one count, and registering the BasicPreCachedInfo is accepted too.
        info.notifyReferenceQueue();
        handler.registerReferenceQueueNotifier(info);
        handler.registerReferenceQueueNotifier(first);
        info.notifyReferenceQueue();
        assertEquals(1, notified.get());
    }
}
