package com.taltevik.jcq.common.charset;

import java.nio.charset.Charset;

/**
 * All charset defined in the JCQ application
 */
public class JcqCharset {
    /**
     * Shared UTF-8 charset, so callers need not look it up by name.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
