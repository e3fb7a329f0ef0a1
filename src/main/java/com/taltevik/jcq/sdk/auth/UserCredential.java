package com.taltevik.jcq.sdk.auth;

/**
 * The access key and secret key of a user, and an optional token sent with every request.
 */
public class UserCredential {

    private final String accessKey;

    private final String secretKey;

    private final String token;

    public UserCredential(String accessKey, String secretKey) {
        this(accessKey, secretKey, null);
    }

    public UserCredential(String accessKey, String secretKey, String token) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.token = token;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getToken() {
        return token;
    }
}
