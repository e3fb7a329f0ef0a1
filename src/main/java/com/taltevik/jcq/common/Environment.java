/*
 * Reports the CPU count from JVES_CPU when set and all digits, else from the JVM.
 */
package com.taltevik.jcq.common;

import com.taltevik.jcq.common.utils.StringUtils;

public class Environment {
    public static int getCpuCore() {
        // An all-digit value too large for int makes parseInt throw.
        if (!StringUtils.isEmpty(System.getenv().get("JVES_CPU")) && System.getenv().get("JVES_CPU").matches("[0-9]*")) {
            return Integer.parseInt(System.getenv().get("JVES_CPU"));
        } else {
            return Runtime.getRuntime().availableProcessors();
        }
    }
}
