/*
 * Answers questions about the running JVM and operating system from system properties.
 */
package com.tallarix.common.connection.util;

/**
 * 
 * Utilities related to detecting the current java version and platform
 * 
 */
public class JavaInfoUtils {

    public static String getJavaVersion() {
        return(System.getProperty("java.version"));
    }

    public static boolean isJava5() {
        String javaV = getJavaVersion();
        if (javaV != null) {
            // Matches only version strings starting with 1.5.
            return(javaV.startsWith("1.5"));
        } else {
            return(false);
        }
    }

    public static boolean isLimitedTCPConnections() {
        String os = System.getProperty("os.name");
        // The limit can be forced by setting this property to exactly true.
        String forceLimit = System.getProperty("dashboard.httpLimited");
        String version = System.getProperty("os.version");
        
        // Override flag to force the limit on
        if ((forceLimit != null) && ("true".equals(forceLimit))) {
            return(true);
        }
        
        // check if Windows XP or Vista
        if ((os != null) && (version != null)) {            
            // Without the override, only an os.name starting with Windows XP or Windows Vista
            // gives true, and only when os.version is also set; Linux or Windows 7 give false.
            if (!os.startsWith("Windows")) {
                return(false);
            } else if (!((os.startsWith("Windows XP")) || (os.startsWith("Windows Vista")))) {
                return(false);
            } else {
                return(true);
            }
        } else {
            return(false);
        }
    }
}
