/*
 * Turns a URL string into a URL object.
 */
package com.tallarix.common.connection.util.cache;

import java.net.MalformedURLException;
import java.net.URL;

public interface IURLTranslator {
    public URL translateURL(String url) throws MalformedURLException;
}
