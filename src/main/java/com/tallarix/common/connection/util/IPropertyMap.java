/*
 * A Map that also accepts java.beans property change listeners, either for every property or for a
 * single named property, and can remove them again.
 */
package com.tallarix.common.connection.util;

import java.beans.PropertyChangeListener;
import java.util.Map;

public interface IPropertyMap<K, V> extends Map<K, V> {

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener);

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener);

}
