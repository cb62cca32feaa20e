/*
 * Holds a set of listeners that can be added, removed and iterated while other threads change it,
 * since the backing copy-on-write set gives each iterator a snapshot.
 */
package com.tallarix.common.connection.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerManager<T> implements Iterable<T> {
	private Collection<T> listeners = new CopyOnWriteArraySet<T>();
	
	public void addListener(T listener) {
        if (listener == null) {
            return;
        }
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}
	
	public void removeListener(T listener) {
		listeners.remove(listener);
	}
	
	public void removeAllListeners() {
	    // Replaces the set instead of clearing it, so iterators already handed out keep the old
	    // listeners.
	    listeners = new CopyOnWriteArraySet<T>();
	}

	public Iterator<T> getListeners() {
		return(listeners.iterator());
	}
	
	public int getListenerCount() {
	    return(listeners.size());
	}

    @Override
    public Iterator<T> iterator() {
        return(getListeners());
    }
}
