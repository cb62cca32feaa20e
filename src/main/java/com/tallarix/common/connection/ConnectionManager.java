package com.tallarix.common.connection;

/**
 * The ConnectionManager combines the manual connection finder and any automatic connection finders.
 * Custom connection finders can be created and added.
 * 
 */
public class ConnectionManager {
    /**
     * Created lazily on the first getDefault call and returned from then on.
     */
    private static ConnectionManager defaultCM = null;
    
    
    public static ConnectionManager getDefault() {
        if (defaultCM == null) {
            defaultCM = new ConnectionManager();
        }
        return defaultCM;
    }
    
    private IManualConnectionFinder manualConnections = null;
    private MultipleConnectionFinder automaticConnections = new MultipleConnectionFinder();
    private MultipleConnectionFinder allConnections = new MultipleConnectionFinder();
    
    protected ConnectionManager() {
        // Automatic finders live inside this nested finder, so ones added later appear in the
        // total without touching allConnections.
        allConnections.addConnectionFinder(automaticConnections);
    }
    
    
    /**
     * Set the current manual connection finder. 
     * @param finder new manual connection finder to use
     */
    public void setManualConnectionFinder(IManualConnectionFinder finder) {
        // Drop the previous manual finder first so the total never merges two manual finders.
        if (manualConnections != null) {
            allConnections.removeConnectionFinder(manualConnections);
        }
        manualConnections = finder;
        allConnections.addConnectionFinder(manualConnections);
    }
    
    /**
     * Get the current manual connection finder: the interface used to add/remove manual connections
     * @return IManualConnectionFinder or null if none previously set
     */
    public IManualConnectionFinder getManualConnectionFinder() {
        return manualConnections;
    }
    
    
    /**
     * Add a set of automatic connections.
     * @param finder to add
     */
    public void addAutomaticConnections(IConnectionFinder finder) {
        // Goes into the nested automatic finder, so it is visible through getTotalConnectionFinder
        // at once.
        automaticConnections.addConnectionFinder(finder);
    }
    
    /**
     * Get the default interface that can be used to get all the defined automatic connections
     * @return IConnectionFinder that can be used to access all connections that are automatically populated 
     */
    public IConnectionFinder getAutomaticConnections() {
        return automaticConnections;
    }

    /**
     * Get all of the connections built into a joint object that maintains internal lists of all child connections
     * @return MultipleConnectionFinder
     */
    public MultipleConnectionFinder getTotalConnectionFinder() {
        return allConnections;
    }
    
    
}
