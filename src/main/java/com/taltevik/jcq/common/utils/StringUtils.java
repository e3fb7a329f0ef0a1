/*
 * Static helpers for strings: an emptiness test, joining parts with the key separator and a
 * key=value rendering for toString.
 */
package com.taltevik.jcq.common.utils;

import com.taltevik.jcq.common.constants.Constants;

import java.util.Map;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "", but not for whitespace.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Joins with "@", e.g. {"127.0.0.1:9876", "12"} gives "127.0.0.1:9876@12".
     */
    public static String join(String[] strs) {
        // An empty array gives "", and a single element gives that element with no separator. A
        // null element is appended as "null".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i > 0) {
                stringBuilder.append(Constants.KEY_SEPARATOR);
            }
            stringBuilder.append(strs[i]);
        }
        return stringBuilder.toString();
    }

    /**
     * Gives "className-[k1=v1,k2=v2]".
     */
    public static String toStringHelper(String className, Map<String, String> kvmap) {
        StringBuilder stringBuilder = new StringBuilder(className).append("-[");
        boolean first = true;
        // Pairs appear in the map's iteration order, so a HashMap may print them in any order. An
        // empty map gives "className-[]".
        for (Map.Entry<String, String> entry : kvmap.entrySet()) {
            if (!first) {
                stringBuilder.append(',');
            }
            stringBuilder.append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        return stringBuilder.append(']').toString();
    }
}
