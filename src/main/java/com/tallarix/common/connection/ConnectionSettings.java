/*
 * Holds a connection's settings as string name/value pairs in two maps: persistent settings, which
 * are serialized and written by saveToXML, and temporary settings, which are transient and live
 * only in memory. getSetting looks in the temporary map first, so a runtime value overrides a
 * persistent one with the same name. loadFromXML accepts either a document of entry elements with
 * key and optional persistent attributes, or the java.util.Properties XML format. saveToXML writes
 * only the persistent map, in the Properties format. equals and hashCode both work from each name
 * and its effective value.
 */
package com.tallarix.common.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Class to define and use connection settings
 */
public final class ConnectionSettings implements Serializable {

	private static final long serialVersionUID = 2001420822634176515L;
	
	/** The possible discovery types*/
    public static final String DISCOVERY_SLP = "SLP";
    public static final String DISCOVERY_MANUAL = "MANUAL";    
    public static final String DISCOVERY_FILE = "FILE";    
    
	public static final String KEY_REMEMBER_CONNECTION = "rememberConnection";
	public static final String KEY_DISCOVERY_TYPE = "discoveryType";

	public static String toURLStr(ConnectionSettings settings, String urlValue)
	throws MalformedURLException {
	    if (urlValue == null) {
	        return null;
	    }
	    if ((settings != null) && (urlValue.indexOf(":/") <= 0)){
	        // the url is not absolute - so check for the base URL
	        return toURLStr(settings.getSetting(IConnectionAttributes.CS_ATTRIB_BASE_URL), urlValue);
	    }
	    return urlValue;
	}

	public static String toURLStr(String baseURL, String urlValue)
	throws MalformedURLException {
	    if (urlValue == null) {
	        return null;
	    }
	    if ((baseURL != null) && (urlValue.indexOf(":/") <= 0)){
	        // the url is not absolute, but there is a base-url... so join them together
    		URL realBase = new URL(new URL(baseURL), urlValue);
    		return realBase.toExternalForm();
	    }
	    return urlValue;
	}

	
	/**
	 * An entry with persistent="false" becomes temporary. Any other value, or a missing attribute
	 * (getAttribute then returns ""), makes it persistent. The key attribute gives the name and
	 * the element's text gives the value.
	 */
	public static ConnectionSettings loadFromXML(InputStream in)
	throws IOException {
		ConnectionSettings retSettings = new ConnectionSettings();
		try {
    		DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		// external entities resolve to empty content
    		builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
                });
    		Document d = builder.parse(in);
    		// getElementsByTagName searches every descendant of the root in document order, so
    		// nested entry elements count too, and a later duplicate key overwrites an earlier
    		// one.
    		NodeList nl = d.getDocumentElement().getElementsByTagName("entry");
    		for (int i=0; i < nl.getLength(); i++){
    			Element e = (Element) nl.item(i);
                if (!"false".equals(e.getAttribute("persistent"))) {
                    retSettings.setPersistentSetting(e.getAttribute("key"), e.getTextContent());
                } else {
                    retSettings.setTemporarySetting(e.getAttribute("key"), e.getTextContent());
                }
    		}
		} catch (Exception e) {
			// fall back to the java.util.Properties XML format
			Properties properties = new Properties();
			// Any exception from the DOM path leads here, not only a parse error. An IOException
			// from Properties.loadFromXML reaches the caller, and every entry loaded this way is
			// persistent.
			properties.loadFromXML(in);
			// convert the set to map
			for (Object obj : properties.keySet()) {
				if (obj != null) {
					String key = obj.toString();
					String value = properties.getProperty(key);
					retSettings.setPersistentSetting(key, value);					
				}
			}
		}
		return retSettings;
	}
	
	
	/**
	 * Save the persistent connection settings as XML
	 * @param settings the connection settings to be saved
	 * @param out the output stream for writing data
	 * @throws IOException
	 */
	public static void saveToXML(ConnectionSettings settings, OutputStream out) throws IOException {
		// Null settings write nothing to the stream.
		if (settings != null) {
			settings.saveToXML(out);
		}
	}
	
	/**
	 * Temporary settings are never written. A file saved here loads back through the entry-element
	 * path with no persistent attribute, so all of its settings come back as persistent.
	 */
	public void saveToXML(OutputStream out) throws IOException {
		Properties properties = new Properties();
		Collection<String> keys = this.getPersistentSettingNames();
		for (String key : keys) {
			String value = getPersistentSetting(key);
			// Properties is a Hashtable, which rejects null values, so names mapped to null are
			// left out of the output.
			if (value != null) {
				properties.put(key, value);
			}
		}
		properties.storeToXML(out, "DashBoard Device Connection Settings", "UTF-8");
	}
	
	
	
	
	// settings that will be persisted
	private Map<String, String> persistAttributes = new HashMap<String, String>();
	/**
	 * Being transient, this map is null after deserialization. Most methods that use it recreate
	 * it first, and getSetting checks it for null instead.
	 */
	private transient Map<String, String> tempAttributes = new HashMap<String, String>();
	
	public ConnectionSettings() {
		// empty for bean initialization
	}
	
	/**
	 * Constructs from an array of String attribute pairs with [0] key name, [1] value
	 * @param settings
	 */
	public ConnectionSettings(String[][] settings) {
		// Each inner array must have at least two elements; [0] is the name, [1] the value, and
		// any extra elements are ignored. A null outer array gives empty settings.
		if (settings != null) {
			for (String[] setting: settings) {
				setPersistentSetting(setting[0], setting[1]);
			}
		}
	}
	
	/**
	 * Create connections settings for the specified discovery type
	 * 
	 * @param discoveryType the discovery type for the settings
	 */
	public ConnectionSettings(String discoveryType) {
	    setDiscoveryType(discoveryType);
	}
	
	/**
	 * The type is stored as a persistent setting but read through getSetting, so a temporary value
	 * with the same name takes precedence.
	 */
	public String getDiscoveryType() {
	    return getSetting(KEY_DISCOVERY_TYPE);
	}
	public void setDiscoveryType(String discoveryType) {
	    setPersistentSetting(KEY_DISCOVERY_TYPE, discoveryType);
	}

	/**
	 * Returns a new set, so a name present in both maps appears once, and changing the result does
	 * not change these settings.
	 */
	public Collection<String> getAllSettingNames() {
		Collection<String> col = new HashSet<String>();
		if (tempAttributes == null) {
			tempAttributes = new HashMap<String, String>();
		}
		col.addAll(tempAttributes.keySet());
		col.addAll(persistAttributes.keySet());
		return col;
	}
	
	/**
	 * Map.Entry equality covers both key and value. A name with different temporary and persistent
	 * values therefore appears twice, and once if the two values are equal.
	 */
	public Collection<Map.Entry<String, String>> getAllSettingEntries() {
		Collection<Map.Entry<String, String>> col = new HashSet<Map.Entry<String, String>>();
		if (tempAttributes == null) {
			tempAttributes = new HashMap<String, String>();
		}
		col.addAll(tempAttributes.entrySet());
		col.addAll(persistAttributes.entrySet());
		return col;
	}
	
	
	/**
	 * Returns the map's live entry view, so removing through it changes these settings.
	 */
	public Collection<Map.Entry<String, String>> getTemporarySettingEntries() {
		if (tempAttributes == null) {
			tempAttributes = new HashMap<String, String>();
		}
		return tempAttributes.entrySet();
	}
	public Collection<Map.Entry<String, String>> getPersistentSettingEntries() {
		return persistAttributes.entrySet();
	}
	
	
	public Collection<String> getTemporarySettingNames() {
		if (tempAttributes == null) {
			tempAttributes = new HashMap<String, String>();
		}
		return tempAttributes.keySet();
	}
	/**
	 * Live key view of the persistent map; saveToXML iterates it to choose what to write.
	 */
	public Collection<String> getPersistentSettingNames() {
		return persistAttributes.keySet();
	}
	
	/**
	 * Removes the name from both maps, so getSetting no longer finds it in either.
	 */
	public void removeSetting(String name) {
		removeTemporarySetting(name);
		removePersistentSetting(name);
	}
	
    
    /**
     * Get setting value, always a String
     * @param name name of the property to use
     * @return String property value
     */
    public String getSetting(String name) {
        // A temporary entry mapped to null does not hide the persistent value, because the
        // fallback checks for a null result rather than for the key.
        String val = null;
        // check temporary first... most likely runtime values that override initial settings
        if (tempAttributes != null) {
        	val = tempAttributes.get(name);
        }
        // check persistent next... all static settings go here
        if (val == null) {
            val = persistAttributes.get(name);
        }
        return val;
    }
	

    public void setTemporarySetting(String name, String value) {
	    	if (tempAttributes == null) {
	    		tempAttributes = new HashMap<String, String>();
	    	}
	    	tempAttributes.put(name, value);
	    }
	    
	    /**
	     * Tests for the key, so it returns true even when the name maps to null and getSetting
	     * returns null.
	     */
	    public boolean hasSetting(String key) {
	    	if (tempAttributes == null) {
	    		tempAttributes = new HashMap<String, String>();
	    	}
	    	if ((tempAttributes.containsKey(key))
	    			|| (persistAttributes.containsKey(key))
	    			){
	    		return true;
	    	}
	    	return false;
	    }
	    
	    
		/**
		 * Keys and values are stored as their toString text, so non-string entries keep only their
		 * text form. A null dictionary adds nothing.
		 */
		public void addTemporarySettings(Dictionary<Object, Object> settings) {
			if (settings != null) {
				Enumeration<Object> keyEnum = settings.keys();
				while (keyEnum.hasMoreElements()) {
					Object key = keyEnum.nextElement();
					Object value = settings.get(key);
					if (tempAttributes == null) {
						tempAttributes = new HashMap<String, String>();
					}
					tempAttributes.put(key.toString(), value.toString());
				}
			}
		}
		/**
		 * Unlike the Dictionary overload, settings must not be null, since HashMap.putAll
		 * dereferences its argument.
		 */
		public void addTemporarySettings(Map<String, String> settings) {
			if (tempAttributes == null) {
				tempAttributes = new HashMap<String, String>();
			}
			tempAttributes.putAll(settings);
		}
		public String getTemporarySetting(String name) {
			if (tempAttributes == null) {
				tempAttributes = new HashMap<String, String>();
			}
			return tempAttributes.get(name);
		}
		public void removeTemporarySetting(String name) {
			if (tempAttributes == null) {
				tempAttributes = new HashMap<String, String>();
			}
			tempAttributes.remove(name);
		}
	    
	    
		
		public void setPersistentSetting(String name, String value) {
			persistAttributes.put(name, value);
		}
		
		
		/**
		 * Copies persistent entries into the persistent map and temporary entries into the
		 * temporary map, overwriting same-named values. Reading the other object's temporary
		 * entries recreates its map if it was null.
		 */
		public void addAllSettings(ConnectionSettings settings) {
			if (settings == null) {
				return;
			}
			for (Map.Entry<String, String> entry : settings.getPersistentSettingEntries()) {
				if (entry != null) {
					setPersistentSetting(entry.getKey(), entry.getValue());
				}
			}
			for (Map.Entry<String, String> entry : settings.getTemporarySettingEntries()) {
				if (entry != null) {
					setTemporarySetting(entry.getKey(), entry.getValue());
				}
			}
		}
		
		
		/**
		 * Same conversion as addTemporarySettings, but the text values go into the persistent map
		 * and are written by saveToXML.
		 */
		public void addPersistentSettings(Dictionary<Object, Object> settings) {
			if (settings != null) {
				Enumeration<Object> keyEnum = settings.keys();
				while (keyEnum.hasMoreElements()) {
					Object key = keyEnum.nextElement();
					Object value = settings.get(key);
					persistAttributes.put(key.toString(), value.toString());
				}
			}
		}
		public void addPersistentSettings(Map<String, String> settings) {
			persistAttributes.putAll(settings);
		}
		
		
		public String getPersistentSetting(String name) {
			return persistAttributes.get(name);
		}
		public void removePersistentSetting(String name) {
			persistAttributes.remove(name);
		}
		
		/**
		 * Walks only this object's names, so without verifyEquals the check is one-way: this {a=1}
		 * against other {a=1, b=2} returns true. With verifyEquals the name counts must also
		 * match, so the same pair returns false (1 against 2). persistentOnly limits the names and
		 * the other object's lookup to persistent settings.
		 */
		public boolean getHasSameSettings(ConnectionSettings settings, boolean persistentOnly, boolean verifyEquals) {
			if (settings == null) {
				return false;
			} else if (settings == this) {
				return true;
			}
			Collection<String> names = null;
			Collection<String> otherNames = null;
			if (persistentOnly) {
				names = getPersistentSettingNames();
				otherNames = settings.getPersistentSettingNames();
			} else {
				names = getAllSettingNames();
				otherNames = settings.getAllSettingNames();
			}
			if (verifyEquals
			        && (names != null) && (otherNames != null) 
					&& (names.size() != otherNames.size())
					){
				return false;
			}
			if (names != null) {
	    			for (String name : names) {
	                String mySetting = getSetting(name);
	                String otherSetting = null;
	                if (persistentOnly) {
	                    	otherSetting = settings.getPersistentSetting(name);
	                } else {
	                    	otherSetting = settings.getSetting(name);
	                }
	                // Two nulls count as equal; a null against a non-null value is a difference.
	                if ((mySetting == null) || (otherSetting == null)) {
	                    	if (mySetting != otherSetting) {
	                    		return false;
	                    	}
	                } else if (!mySetting.equals(otherSetting)) {
	                    	return false;
	                }
	    			}
			}
			return true;
		}
		
		/**
		 * One-way comparison over all names with no count check, so extra names in the other
		 * object are allowed.
		 */
		public boolean getHasSameSettings(ConnectionSettings settings) {
			return getHasSameSettings(settings, false, false);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ConnectionSettings)){
				return false;
			}
			// Uses all names and requires equal name counts, so both objects must hold the same
			// number of names with matching effective values.
			return getHasSameSettings((ConnectionSettings) obj, false, true);
		}
		@Override
		public int hashCode() {
			if (tempAttributes == null) {
				tempAttributes = new HashMap<String, String>();
			}
			// Built like a map's hash from each name and its effective value, as equals compares them.
			int hash = 0;
			for (String name : getAllSettingNames()) {
				// Uses getSetting, so a name present in both maps contributes its temporary value,
				// the same value equals compares. Addition makes the result independent of the
				// set's iteration order.
				hash += Objects.hashCode(name) ^ Objects.hashCode(getSetting(name));
			}
			return hash;
		}
	
}
