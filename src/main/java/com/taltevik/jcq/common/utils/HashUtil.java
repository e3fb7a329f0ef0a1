/*
 * Maps a string to its hashCode, giving 0 for null or empty.
 */
package com.taltevik.jcq.common.utils;

public class HashUtil {

    public static int codeFromString(final String str) {
        if (StringUtils.isEmpty(str)) {
            return 0;
        }
        return str.hashCode();
    }
}
