package com.tallarix.common.connection;

/**
 * More specific connection finder can add and remove ConnectionSettings
 * for custom connection of devices in the UI on demand.
 * 
 */
public interface IManualConnectionFinder extends IConnectionFinder {

	/**
	 * ConnectionManager adds the current one to its total finder, so additions show up there.
	 */
	public void addConnectionSettings(ConnectionSettings settings);
	public void removeConnectionSettings(String unique);
	public void removeConnectionSettings(ConnectionSettings settings);
}
