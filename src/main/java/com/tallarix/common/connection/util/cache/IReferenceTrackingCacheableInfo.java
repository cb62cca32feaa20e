package com.tallarix.common.connection.util.cache;

/**
 * Cacheable info that records which objects hold it, so a cache can tell whether an entry is still
 * in use.
 */
public interface IReferenceTrackingCacheableInfo extends ICacheableInfo {

    /**
     * Add a reference to the tracking info
     * @param ref {@link Object} The reference
     * @return <code>true</code> if the reference where added correctly.<br><code>false</code> otherwise.
     */
    public boolean addReference(Object ref);

    /**
     * Remove a reference to the tracking info
     * @param ref {@link Object} The reference
     * @return <code>true</code> if the reference where removed correctly.<br><code>false</code> otherwise.
     */
    public boolean removeReference(Object ref);

    public boolean isReferenced();

    /**
     * The time the last reference was removed, for judging how long an entry has been unused.
     */
    public long getLastRefRemovedTime();
}
