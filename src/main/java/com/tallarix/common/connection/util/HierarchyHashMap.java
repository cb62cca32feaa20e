/*
 * A map with a local level and an optional parent map: get, containsKey, containsValue, size and
 * isEmpty consult both levels, while put, remove, clear, keySet, values and entrySet act on the
 * local level only. When the parent is itself a HierarchyHashMap the levels form a chain, and
 * getCombinedKeySet, copyToMap and removeFromHierarchy walk it to the top. Only
 * removeFromHierarchy changes a parent.
 */
package com.tallarix.common.connection.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class HierarchyHashMap<K,V> implements Map<K,V> {
	private Map<K,V> parentMap;
	private Map<K,V> myMap;
	
	/**
	 * Non-concurrent maps are always a LinkedHashMap whatever ordered says; concurrent unordered
	 * maps use ConcurrentHashMap, which rejects null keys and values.
	 */
	public HierarchyHashMap(boolean ordered, boolean concurrent) {
		if (!concurrent) {
			myMap = new LinkedHashMap<K,V>();
		} else {
			if (ordered) {
				myMap = Collections.synchronizedMap(new LinkedHashMap<K,V>());
			} else {
				myMap = new ConcurrentHashMap<K,V>();
			}
		}
	}
	
	public HierarchyHashMap() {
		this(true, false);
	}
	
	public HierarchyHashMap(Map<K,V> parentMap) {
	    this(parentMap, true, false);
	}
	
	public HierarchyHashMap(Map<K,V> parentMap, boolean ordered, boolean concurrent) {
		this(ordered, concurrent);
		this.parentMap = parentMap;
	}
	
	/**
	 * Returns the previous parent, or null if none was set.
	 */
	public Map<K,V> setParent(Map<K,V> parent) {
		Map<K,V> oldParent = parentMap;
		parentMap = parent;
		return(oldParent);
	}
	
	public Map<K,V> getParent() {
		return(parentMap);
	}

	/**
	 * Collects every level's keys up the parent chain, including a final parent that is a plain
	 * Map; keys shared by levels appear once.
	 */
	public Set<K> getCombinedKeySet() {
	    Set<K> allKeys = new HashSet<K>();
	    Map<K,V> currentMap = this;
	    Stack<Map<K,V>> stack = new Stack<Map<K,V>>();
	    while (currentMap instanceof HierarchyHashMap) {
	        stack.push(currentMap);
	        currentMap = ((HierarchyHashMap) currentMap).getParent();
	    }
	    if (currentMap != null) {
	        stack.push(currentMap);
	    }
	    while (!stack.isEmpty()) {
	        currentMap = stack.pop();
	        allKeys.addAll(currentMap.keySet());
	    }
	    return(allKeys);
	}
	
	public void copyToMap(Map<K,V> destination, boolean recursive) {
	    if (destination == null) {
	        return;
	    }
	    // Ancestors are copied before the local entries, so on a shared key the nearest level's
	    // value wins: parent {a=1}, local {a=2} leaves a=2.
	    if ((recursive) && (parentMap != null)) {
            if (!(parentMap instanceof HierarchyHashMap)) {
                for(Map.Entry<K, V> entry : parentMap.entrySet()) {
                    destination.put(entry.getKey(), entry.getValue());
                }
            } else {
                ((HierarchyHashMap)parentMap).copyToMap(destination, true);
            }
	    }
        for(Map.Entry<K, V> entry : myMap.entrySet()) {
            destination.put(entry.getKey(), entry.getValue());
        }
	}
	
	public int size() {
		if (parentMap != null) {
			// Sizes are added without removing shared keys: local {a} and parent {a, b} give 3.
			return(myMap.size()+parentMap.size());
		} else {
			return(myMap.size());
		}
	}

	public boolean isEmpty() {
		if (parentMap != null) {
			if ((myMap.isEmpty()) && (parentMap.isEmpty())) {
				return(true);
			} else {
				return(false);
			}
		} else {
			return(myMap.isEmpty());
		}
	}

	public boolean containsLocalKey(Object key) {
		return(myMap.containsKey(key));
	}
	
	public boolean containsKey(Object key) {
		if (parentMap != null) {
			if ((myMap.containsKey(key))||(parentMap.containsKey(key))) {
				return(true);
			} else {
				return(false);
			}
		} else {
			return(myMap.containsKey(key));
		}
	}

	public boolean containsLocalValue(Object value) {
		return(myMap.containsValue(value));
	}
	
	public boolean containsValue(Object value) {
		if (parentMap != null) {
			if ((myMap.containsValue(value))||(parentMap.containsValue(value))) {
				return(true);
			} else {
				return(false);
			}
		} else {
			return(myMap.containsValue(value));
		}
	}

	public V getLocal(Object key) {
		return(myMap.get(key));
	}
	
	public V get(Object key) {
		V obj = myMap.get(key);
		// A key mapped to null locally also falls through to the parent.
		if (obj != null) {
			return(obj);
		} else if (parentMap != null) {
			return(parentMap.get(key));
		} else {
			return(null);
		}
	}

	public V put(K key, V value) {
		return(myMap.put(key,value));
	}

	public V remove(Object key) {
		return(myMap.remove(key));
	}

	public boolean remove(Object key, Object value) {
		return(myMap.remove(key, value));
	}
	
	public V removeFromHierarchy(Object key) {
	    // Removes only from the nearest level holding a non-null value; copies of the key further
	    // up stay.
	    V result = myMap.remove(key);
	    if (result != null) {
	        return(result);
	    } else if (parentMap != null) {
	        if (parentMap instanceof HierarchyHashMap) {
	            return(((HierarchyHashMap<K, V>)parentMap).removeFromHierarchy(key));
	        } else {
	            return(parentMap.remove(key));
	        }
	    } else {
	        return(null);
	    }
	}
	
	public void putAll(Map<? extends K, ? extends V> m) {
		myMap.putAll(m);
	}

	public void clear() {
		myMap.clear();
	}

	/**
	 * Local keys only; use getCombinedKeySet for the whole chain.
	 */
	public Set<K> keySet() {
		return(myMap.keySet());
	}
	
	public int localSize() {
	    return(myMap.size());
	}

	public Collection<V> values() {
		return(myMap.values());
	}

	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return(myMap.entrySet());
	}
}
