package com.tallarix.common.connection;

import java.util.List;

/**
 * Interface that defines a way to specify a set of ConnectionSettings
 *
 */
public interface IConnectionFinder extends IConnectionAttributes {

	/**
	 * Must return a non-null list, possibly empty. MultipleConnectionFinder calls addAll on every
	 * child's result, as it does for both getConnections variants.
	 */
	public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType);

	/**
	 * Get the current list of connections for this finder.
	 * 
	 * @return List of connections should never be null
	 */
	public List<ConnectionSettings> getConnections();
	
	/**
	 * Get the current list of connections for this finder.
	 * 
	 * @param startADiscovery true to start a new discovery
	 * @return List of connections should never be null
	 */
	public List<ConnectionSettings> getConnections(boolean startADiscovery);
	
	/**
	 * Get the specific connection for the unique id
	 * @param unique the unique Id of the connection
	 * @return ConnectionSettings or null if not found
	 */
	public ConnectionSettings getConnection(String unique);
	
	/**
	 * Get the specific connection for the unique id
	 * @param unique the unique Id of the connection
	 * @param startADiscovery boolean to indicate whether to start a discovery
	 * @return ConnectionSettings or null if not found
	 */
	public ConnectionSettings getConnection(String unique, boolean startADiscovery);
	

}
