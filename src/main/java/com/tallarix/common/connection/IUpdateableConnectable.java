package com.tallarix.common.connection;

/**
 * Interface for the open connection where ConnectionSettings may be updated from within the framework
 * 
 */
public interface IUpdateableConnectable {
	/**
	 * Update the settings for a connection.
	 * @param settings a set of updated ConnectionSettings 
	 * @return true if success
	 */
    public boolean updateConnectionSettings(ConnectionSettings settings);
}
