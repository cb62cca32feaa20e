/*
 * Wraps a string-keyed map and fires a java.beans property change event when put, remove, putAll
 * or clear changes the value held for a key. The backing map can be a HashMap, a
 * ConcurrentHashMap, a map the caller supplies, or a HierarchyHashMap over a parent map. With a
 * parent, a listener on the parent re-fires the parent's changes as this map's own events, and
 * close removes that listener. Reads and the keySet, values and entrySet views go straight to the
 * backing map, so changes made through those views fire no events.
 */
package com.tallarix.common.connection.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An implementation of IPropertyMap extends the java Map class and allows you to add property change listeners 
 * Additionally this class fires property changes for keys that change
 */
public class PropertyMap implements IPropertyMap<String, Object> {
	/**
	 * Events name this map as their source, and the support class drops any event whose old and
	 * new values are equal and non-null.
	 */
	private PropertyChangeSupport support = new PropertyChangeSupport(this);

	private Map<String, Object> internalMap;
	private IPropertyMap<String, Object> parentMap;
	private PropertyChangeListener parentListener = null;
	
	public PropertyMap() {
		this(new HashMap<>());
	}
	
	public PropertyMap(boolean concurrent) {
		if (concurrent) {
			internalMap = new ConcurrentHashMap<>();
		}
		else internalMap = new HashMap<>();
	}
	
	public PropertyMap(Map<String, Object> internal) {
		this.internalMap = internal;
	}
	
	public PropertyMap(IPropertyMap<String, Object> parent, boolean concurrent) {
		if (parent != null) {
			this.parentMap = parent;
		
			//construct a hierarchical map which will check parent for missing values
			internalMap = new HierarchyHashMap<>(parent, false, concurrent);
			
			// Re-fires a parent change under the same key name, but reports as the new value
			// whatever this map's get now returns for that key.
			parentListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					support.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), get(evt.getPropertyName()));
				}
			};
			
			parent.addPropertyChangeListener(parentListener);
		}
		else {
			if (concurrent) {
				internalMap = new ConcurrentHashMap<>();
			}
			else internalMap = new HashMap<>();
		}
	}
	
	/**
	 * Removes only the parent listener; for a map built without a parent it does nothing.
	 */
	public void close() {
		if (parentMap != null && parentListener != null) {
			parentMap.removePropertyChangeListener(parentListener);
		}
	}
	
	public int size() {
		return internalMap.size();
	}

	public boolean isEmpty() {
		return internalMap.isEmpty();
	}

	public boolean containsKey(Object key) {
		return internalMap.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return internalMap.containsValue(value);
	}

	public Object get(Object key) {
		return internalMap.get(key);
	}

	/**
	 * A null key is ignored and a null value removes the key. For example, putting 1 under "a"
	 * when "a" already holds 1 returns 1 and fires no event.
	 */
	public Object put(String key, Object value) {
		if (key == null) return null;
		if (value == null) {
			return remove(key);
		}
		
		Object old = internalMap.put(key, value);
		if (old != value && ((old == null && value != null) || 
				(old != null && value == null) ||
				(old != null && !old.equals(value)) || 
						(value != null && !value.equals(old)))) {
			support.firePropertyChange(key, old, value);
		}
		return old;
	}

	/**
	 * The new value reported is what get returns after the removal, which can be non-null if the
	 * backing map still yields a value for the key; no event fires when it equals the removed
	 * value.
	 */
	public Object remove(Object key) {
		if (key == null) return null;
		Object old = internalMap.remove(key);
		Object value = get(key);
		if (old != value && ((old == null && value != null) || 
				(old != null && value == null) ||
				(old != null && !old.equals(value)) || 
						(value != null && !value.equals(old)))) {
			support.firePropertyChange(key.toString(), old, value);
		}
		return old;
	}

	public void putAll(Map<? extends String, ? extends Object> m) {
		if (m == null) return;
		for (String key: m.keySet()) {
			put(key, m.get(key));
		}
	}

	public void clear() {
		// Copies the keys to an array first, so remove can change the backing map while the loop
		// runs.
		for (Object key: keySet().toArray()) {
			remove(key);
		}
	}

	public Set<String> keySet() {
		return internalMap.keySet();
	}

	public Collection<Object> values() {
		return internalMap.values();
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return internalMap.entrySet();
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		support.addPropertyChangeListener(name, listener);
	}
	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		support.removePropertyChangeListener(name, listener);
	}

}
