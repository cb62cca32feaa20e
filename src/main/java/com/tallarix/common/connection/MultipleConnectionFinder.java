package com.tallarix.common.connection;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Returns a combination of the connections from one or more locations as specified by input ConnectionFinders
 * The first found connection is returned if more than one finder has the same id.
 */
public class MultipleConnectionFinder implements IConnectionFinder  {
	
	/**
	 * A HashSet, so adding one finder twice keeps a single copy. Iteration order is unspecified,
	 * so which finder wins a shared id is not fixed.
	 */
	private Collection<IConnectionFinder> connectionFinders = new HashSet<IConnectionFinder>();
	
	/**
	 * Empty constructor  but keeps a private list of connection finders
	 */
	public MultipleConnectionFinder() {
		super();
	}
	
	public void addConnectionFinder(IConnectionFinder finder) {
		connectionFinders.add(finder);
	}
	
	/**
	 * Matches by the finder's equals, which ConnectionManager relies on when swapping manual
	 * finders.
	 */
	public void removeConnectionFinder(IConnectionFinder finder) {
		connectionFinders.remove(finder);
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see com.tallarix.common.connection.IConnectionFinder#getConnection(java.lang.String)
	 */
	public ConnectionSettings getConnection(String unique) {
		// Returns null only when every child returns null, or when there are no children.
		ConnectionSettings retSettings = null;
		Iterator<IConnectionFinder> it = connectionFinders.iterator();
		while (it.hasNext()) {
			retSettings = it.next().getConnection(unique);
			if (retSettings != null) {
				// use the first settings found - all other sources ignored
				break;
			}
		}
		return retSettings;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.tallarix.common.connection.IConnectionFinder#getConnection(java.lang.String, boolean)
	 */
	public ConnectionSettings getConnection(String unique, boolean startADiscovery) {
		ConnectionSettings retSettings = null;
		Iterator<IConnectionFinder> it = connectionFinders.iterator();
		while (it.hasNext()) {
			retSettings = it.next().getConnection(unique, startADiscovery);
			if (retSettings != null) {
				// use the first settings found - all other sources ignored
				break;
			}
		}
		return retSettings;
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see com.tallarix.common.connection.IConnectionFinder#getConnections()
	 */
	public List<ConnectionSettings> getConnections() {
		List<ConnectionSettings> retList = new LinkedList<ConnectionSettings>();
		Iterator<IConnectionFinder> it = connectionFinders.iterator();
		while (it.hasNext()) {
			// Lists are concatenated without de-duplication, so one id from two finders appears
			// twice.
			List<ConnectionSettings> tmpList = it.next().getConnections();
			retList.addAll(tmpList);
		}
		return retList;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.tallarix.common.connection.IConnectionFinder#getConnections(boolean)
	 */
	public List<ConnectionSettings> getConnections(boolean startADiscovery) {
		List<ConnectionSettings> retList = new LinkedList<ConnectionSettings>();
		Iterator<IConnectionFinder> it = connectionFinders.iterator();
		while (it.hasNext()) {
			// Every child receives the flag, so true may start a discovery in each one.
			List<ConnectionSettings> tmpList = it.next().getConnections(startADiscovery);
			retList.addAll(tmpList);
		}
		return retList;
	}

	public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType) {
		List<ConnectionSettings> retList = new LinkedList<ConnectionSettings>();
		Iterator<IConnectionFinder> it = connectionFinders.iterator();
		while (it.hasNext()) {
		    List<ConnectionSettings> tmpList = it.next().getConnectionsForEquipmentType(equipmentType);
			retList.addAll(tmpList);
		}
		return retList;
	}
}
