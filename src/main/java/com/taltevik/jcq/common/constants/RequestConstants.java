/*
 * Holds the key name of the request setting for enabling backpressure.
 */
package com.taltevik.jcq.common.constants;

public class RequestConstants {
    /**
     * 是否开启backPressure
     */
    public static final String BACKPRESSURE_ENABLE_KEY = "BACKPRESSURE_ENABLE";
}
