package com.taltevik.jcq.common.utils;

/**
 * Each thread appends to its own StringBuilderWrapper; its toString() hands out the text and
 * clears it for the next use.
 */
public class ThreadLocalStringBuilderUtils {

    private static final ThreadLocal<StringBuilderWrapper> STRING_BUILDER_WRAPPER = new ThreadLocal<StringBuilderWrapper>() {
        @Override
        protected StringBuilderWrapper initialValue() {
            return new StringBuilderWrapper();
        }
    };

    private ThreadLocalStringBuilderUtils() {
    }

    public static StringBuilderWrapper append(String str) {
        return STRING_BUILDER_WRAPPER.get().append(str);
    }
}
