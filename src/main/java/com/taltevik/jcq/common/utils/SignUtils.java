package com.taltevik.jcq.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class SignUtils {

    private static final String HMAC_SHA1 = "HmacSHA1";

    private SignUtils() {
    }

    /**
     * Base64 of the HMAC-SHA1 of the UTF-8 source under the UTF-8 key; null for a null source.
     */
    public static String signWithHmacSha1(String source, String secretKey) throws Exception {
        if (source == null) {
            return null;
        }
        Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
        return DatatypeConverter.printBase64Binary(mac.doFinal(source.getBytes(StandardCharsets.UTF_8)));
    }
}
