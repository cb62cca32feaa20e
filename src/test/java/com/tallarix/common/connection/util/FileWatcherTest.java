/*
 * Tests FileWatcher on a temporary directory: getFor hands out one watcher for a directory and
 * paths inside it, listeners receive the changed files on creation, change and deletion, and
 * removing a watch stops the reports. Events arrive on another thread, so results are collected in
 * CopyOnWriteArrayLists and awaited with Wait.until. The short sleeps let trailing events from one
 * step arrive before the list is cleared for the next.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWatcherTest {

    @Test
    void reportsCreatedChangedAndDeletedFilesUntilRemoved(@TempDir Path dir) throws Exception {
        File directory = dir.toFile();
        List<File> changes = new CopyOnWriteArrayList<File>();
        FileWatcher.FileChangeListener listener = (d, files) -> {
            assertEquals(directory, d);
            changes.addAll(List.of(files));
        };
        FileWatcher watcher = FileWatcher.getFor(directory);
        // A path inside the directory gets the same watcher instance, so watchers are shared
        // rather than created per file.
        assertSame(watcher, FileWatcher.getFor(new File(directory, "other")));
        watcher.watchFile(directory, listener);
        // Registering the same listener a second time is accepted without an error.
        watcher.watchFile(directory, listener);

        File file = new File(directory, "a.txt");
        Files.writeString(file.toPath(), "one");
        assertTrue(Wait.until(() -> changes.contains(file)));
        changes.clear();
        Files.writeString(file.toPath(), "two");
        assertTrue(Wait.until(() -> changes.contains(file)));
        changes.clear();
        Files.delete(file.toPath());
        assertTrue(Wait.until(() -> changes.contains(file)));
        // Waits for any late events from the delete before the watch is removed and the list
        // cleared.
        Thread.sleep(200);

        watcher.removeWatch(directory, listener);
        changes.clear();
        Files.writeString(new File(directory, "b.txt").toPath(), "three");
        Thread.sleep(500);
        // Half a second with no report shows that the removed listener gets nothing for b.txt.
        assertTrue(changes.isEmpty());
    }

    @Test
    void watchesAgainAfterAListenerRemovedTheLastWatch(@TempDir Path dir) throws Exception {
        File directory = dir.toFile();
        FileWatcher watcher = FileWatcher.getFor(directory);
        List<File> changes = new CopyOnWriteArrayList<File>();
        FileWatcher.FileChangeListener once = new FileWatcher.FileChangeListener() {
            public void fileChanged(File d, File[] files) {
                changes.addAll(List.of(files));
                // The listener removes its own watch from inside the callback, so the watcher has
                // to tolerate its watch list changing while it notifies.
                watcher.removeWatch(d, this);
            }
        };
        watcher.watchFile(directory, once);
        Files.writeString(new File(directory, "a.txt").toPath(), "one");
        assertTrue(Wait.until(() -> !changes.isEmpty()));
        Thread.sleep(200);

        // Watching again after the last watch was removed must resume delivery for new files.
        watcher.watchFile(directory, (d, files) -> changes.addAll(List.of(files)));
        File second = new File(directory, "b.txt");
        Files.writeString(second.toPath(), "two");
        assertTrue(Wait.until(() -> changes.contains(second)));
    }
}
