/*
 * Hook that decides, per URL, whether to force cache use.
 */
package com.tallarix.common.connection.util.cache;

import java.net.URL;

public interface IURLCacheControl {
    public boolean forceCache(URL url);
}
