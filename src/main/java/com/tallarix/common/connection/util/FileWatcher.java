package com.tallarix.common.connection.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections4.map.MultiValueMap;

/**
 * Class that manages a watcher for changed files.  You should call {@link #getFor(File)} to 
 * obtain an instance of this watcher.  One watcher is shared per file system, so that
 * threads/resources are not leaked.
 * 
 *
 */
public class FileWatcher implements Runnable {
	

	/**
	 * Keyed by file system, so every file on the same file system shares one WatchService and one
	 * thread.
	 */
	private static Map<FileSystem, FileWatcher> fileWatchers = new HashMap<FileSystem, FileWatcher>();
	
	public interface FileChangeListener {
		
		public void fileChanged(File directory, File[] changedFiles);
		
	}
	
	/**
	 * Obtain an instance of the file watcher.  The watcher will be the same instance if the file system is the same.
	 * @param file
	 * @return the watcher, or <code>null</code> if file is <code>null</code>
	 */
	public static synchronized FileWatcher getFor(File file) {
		if (file == null) {
			return null;
		}
		FileSystem fs = file.toPath().getFileSystem();
		FileWatcher fw = fileWatchers.get(fs);
		if (fw != null) {
			return fw;
		}
		fw = new FileWatcher(fs);
		fileWatchers.put(fs, fw);
		return fw;
	}
	
	private FileSystem fileSystem;
	private WatchService service;
	/**
	 * Written by callers and read by the watch thread, so each map is a concurrent one.
	 */
	private Map<WatchKey, File> map = new ConcurrentHashMap<WatchKey, File>();
	private Map<File, WatchKey> rMap = new ConcurrentHashMap<File, WatchKey>();
	private MultiValueMap<File, FileChangeListener> fileMap = MultiValueMap.multiValueMap(
			new ConcurrentHashMap<File, Collection<FileChangeListener>>(), CopyOnWriteArrayList<FileChangeListener>::new);
	
	private Thread watchThread;

	public FileWatcher(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}
	
	public void watchFile(File file, FileChangeListener listener) throws IOException {
		Path p = file.toPath();
		// A file that is already registered reuses its key; the file system check and registration
		// happen only the first time.
		WatchKey key = rMap.get(file);
		if (key == null) {
			if (p.getFileSystem() != fileSystem) {
				throw new IOException("This file watcher is for another file system");
			}
			if (service == null) {
				// Created on the first registration and closed by the watch thread when it exits.
				service = fileSystem.newWatchService();
			}
			key = p.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
			map.put(key, file);
			rMap.put(file, key);
			synchronized (this) {
				// At most one watch thread runs per watcher; a new one starts only after the
				// previous one has cleared watchThread.
				if (watchThread == null && !map.isEmpty()) {
					watchThread = new Thread(this);
					watchThread.setDaemon(true);
					watchThread.setName("File Watcher");
					watchThread.start();
				}
			}
		}
		// The same listener is kept at most once per file.
		if (!fileMap.containsValue(file, listener)) {
			fileMap.put(file, listener);
		}
	}
	
	public void removeWatch(File file, FileChangeListener listener) {
		fileMap.removeMapping(file, listener);
		// Once a file's last listener is removed it has no mapping left, and only then is its
		// watch key cancelled.
		if (fileMap.get(file) == null) {
			WatchKey key = rMap.remove(file);
			if (key != null) {
				map.remove(key);
				key.cancel();
			}
		}
	}
	

	@Override
	public void run() {
		// Local copy, since the field is set to null in the finally block.
		WatchService service = this.service;
		if (service == null) {
			return;
		}
		try {
			// Stops when nothing is watched, or when this thread no longer owns watchThread.
			while(!map.isEmpty() && watchThread == Thread.currentThread()) {
				try {
					WatchKey key = service.take();
					if (key == null || !key.isValid()) {
						continue;
					}
					File f = map.get(key);
					List<WatchEvent<?>> evts = key.pollEvents();
					// Without reset the key would not be queued again, and later changes would go
					// unreported.
					key.reset();
					Collection<File> changedFiles = new LinkedList<File>();
					for (WatchEvent<?> evt : evts) {
						if (evt.context() instanceof Path) {
							Path p = (Path)evt.context();
							// Event names are relative to the watched directory, e.g. "a.txt"
							// under /data becomes /data/a.txt.
							changedFiles.add(new File(f, p.toString()));
						}
					}
					File[] changed = changedFiles.toArray(new File[changedFiles.size()]);
					
					// Send the changes to all registered listeners
					Collection<FileChangeListener> entries = fileMap.getCollection(f);
					if (entries != null) {
						// Listeners are called from an array copy so they can change watches
						// during the callback; an exception from one does not stop the rest.
						for (Object entry: entries.toArray()) {
							try {
								((FileChangeListener)entry).fileChanged(f, changed);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					break; // Stop watching
				} 
			}
		} finally {
			synchronized (this) {
				// Only the owning thread closes the service, so a thread that has already replaced
				// it keeps working.
				if (watchThread == Thread.currentThread()) {
					watchThread = null;
					try {
						service.close();
						this.service = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
