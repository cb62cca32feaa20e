package com.tallarix.common.connection;

/**
 * Set of common connection settings that is used by all device connections
 * 
 */
public interface IConnectionAttributes {

	/**
	 * These values are keys in ConnectionSettings maps and in saved XML, so changing a string
	 * orphans settings already stored.
	 */
	public static final String CS_ATTRIB_UNIQUE = "node-id";
	public static final String CS_ATTRIB_NAME = "node-name";
	public static final String CS_ATTRIB_CATEGORY = "node-category";
	public static final String CS_ATTRIB_FILE_EXTENSION = "file-extension";
	public static final String CS_ATTRIB_FILE_PATH = "file";
	
	public static final String CS_ATTRIB_REPO_URL = "repo-url";
	public static final String CS_ATTRIB_REPO_VERSION = "repo-version";
	public static final String CS_ATTRIB_REPO_EQUIPMENT_TYPE = "repo-equipmentType";
	
	
	/** mark a child node (Represents another child device instead of actual top level device) */
    public static final String  CS_ATTRIB_CHILD_NODE = "is-child";
    /** unique id of the parent node */
    public static final String CS_ATTRIB_PARENT_ID = "parent-id";
    /** type of equipment the node should be represented as*/
    public static final String CS_RESERVED_EQUIPMENT_TYPE = "equipmentType";
    /** Override for the service URL */
    public static final String CS_RESERVED_SERVICE_URL  = "serviceUrl";
    /**
     * Reserved keys share the same maps as the attributes above, so names must not collide.
     */
    public static final String CS_RESERVED_ADDRESS  = "address";
    public static final String CS_RESERVED_PORT  = "port";

    
    
	public static final String CS_ATTRIB_NO_WRAP = "no-wrap";
	

	
	/** Indicates whether a connection and the settings are still valid*/
	public static final String CS_RESERVED_VALID = "valid";


	// specify the full url that can be used / combined with relative ones
	public static final String CS_ATTRIB_BASE_URL = "base-url";
	/**
	 * ConnectionSettings.toURLStr resolves a relative URL setting against the base-url value.
	 */
	public static final String CS_ATTRIB_IMAGE_URL = "node-image-url";
	public static final String CS_ATTRIB_INDEX_URL = "index-url";
	public static final String CS_ATTRIB_CONFIG_URL = "config-url";
	public static final String CS_ATTRIB_WIZARD_URL = "wizard-url";
	
	// specify a more formal name for the connection
	public static final String CS_ATTRIB_LONG_NAME = "long-name";
	
	public static final String CS_ATTRIB_REFRESH_INTERVAL = "refresh-interval";
	public static final String CS_ATTRIB_CHILD_ID = "child-id";
	
	public static final String CS_ATTRIB_URM_REQUIRED = "urm-required";
	
	public static final String CS_ATTRIB_STATUS_OVERLAY = "status-overlay";
	
	public static final String CS_ATTRIB_HELP_CONTEXT = "help-context";
	
    public static final String CS_ATTRIB_AUTO_CONNECT = "auto-connect";
    public static final String CS_ATTRIB_REMOVE_ENABLED = "remove-enabled";
	

}
