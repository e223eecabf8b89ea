/*
 * Holds the platform line separator and a null-or-empty check, in which a string of spaces counts
 * as not empty.
 */
package com.umeng.onlineconfig.util;

public class OnlineConfigHelper {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
