/*
 * Tells whether the os.name property, lowercased, starts with windows.
 */
package com.velsaro.util;

/**
 * 系统
 */
public class SystemUtil {

    /**
     * 是否为windows系统
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
