/*
 * Builds URL objects from strings, handing schemes it does not handle itself to translators
 * registered by prefix. HttpInfoCache uses the shared instance.
 */
package com.tallarix.common.connection.util.cache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class URLTranslatorRegistry implements IURLTranslator {
    private static URLTranslatorRegistry single = new URLTranslatorRegistry();
    public static URLTranslatorRegistry getDefault(){
        return single;
    }

    public Map<String, IURLTranslator> translators = new HashMap<String, IURLTranslator>();
    public void registerTranslator(String prefix, IURLTranslator translator){
        translators.put(prefix, translator);
    }
    public void unregisterTranslator(String prefix, IURLTranslator translator) {
        // Removes only when the given instance is the one registered, so a newer registration
        // under the same prefix stays.
        if (translators.get(prefix) == translator) {
            translators.remove(prefix);
        }
    }

    @Override
    public URL translateURL(String url) throws MalformedURLException {
        if(url == null || url.isEmpty()){
            return null;
        }

        int slashIndex = url.indexOf(":/");
        if (slashIndex > 0) {
            String prefix = url.substring(0, slashIndex+2).toLowerCase();
            if (prefix.equals("file:/") || prefix.equals("http:/") || prefix.equals("https:/") || prefix.equals("jar:/") || prefix.equals("bundle:/"))
                return new URL(url);
            IURLTranslator trans = translators.get(prefix);
            if (trans !=null)
                 return trans.translateURL(url);
        }
        return new URL(url);
    }



}
