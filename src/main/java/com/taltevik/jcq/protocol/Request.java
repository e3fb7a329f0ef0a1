/*
 * Base type of protocol requests, carrying a random request id, a creation time, a version, a
 * request code and a string property map that also stores the access key, signature and token. An
 * @Auth annotation on the runtime class decides whether a request must be signed, its scope, and
 * which signing variant SignSourceGenerator uses. sign() stores an HMAC-SHA1 of the sign source in
 * the properties, and auth() rebuilds that source on the receiving side and compares the two. The
 * source covers every property except the signature, so all properties must be set before sign()
 * is called.
 */
package com.taltevik.jcq.protocol;

import com.google.common.collect.Lists;
import com.taltevik.jcq.common.auth.Auth;
import com.taltevik.jcq.common.utils.SignUtils;
import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.utils.SystemClock;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Request {

    public static final String ACCESS_KEY = "accessKey";

    public static final String SIGNATURE = "signature";

    public static final String TALTEVIK_TOKEN = "taltevikToken";

    public static final String PROPERTIES = "properties";

    /**
     * Bean property names that are read through getters for V2 signing; each must match a getter,
     * because a name with no descriptor is logged and left out of the source.
     */
    public static final List<String> V2_SIGNATURE_FIELDS = Lists.newArrayList("requestId", "version", "requestCode", "createTimestamp");

    protected String requestId;

    protected String version;

    protected short requestCode;

    /**
     * Holds accessKey, signature and taltevikToken next to other entries; every entry except
     * signature goes into the sign source.
     */
    protected Map<String, String> properties = new HashMap<>();

    protected long createTimestamp;

    /**
     * Every new request gets a unique id and the current time, and both values go into the sign
     * source, so two otherwise equal requests sign to different values.
     */
    public Request() {
        this.requestId = UUID.randomUUID().toString();
        this.createTimestamp = SystemClock.now();
    }

    public String getRequestId() {
        return this.requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public short getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(short requestCode) {
        this.requestCode = requestCode;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Replaces the whole map, which drops any access key, signature or token already set; it must
     * not be null, because the accessors and sign-source building read it directly.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public long getCreateTimestamp() {
        return this.createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public String getAccessKey() {
        return this.properties.get(ACCESS_KEY);
    }

    public void setAccessKey(String accessKey) {
        this.properties.put(ACCESS_KEY, accessKey);
    }

    public String getSignature() {
        return this.properties.get(SIGNATURE);
    }

    public void setSignature(String signature) {
        this.properties.put(SIGNATURE, signature);
    }

    public String getTaltevikToken() {
        return this.properties.get(TALTEVIK_TOKEN);
    }

    public void setTaltevikToken(String token) {
        this.properties.put(TALTEVIK_TOKEN, token);
    }

    @Override
    public String toString() {
        return "Request{" +
                "requestId='" + requestId + '\'' +
                ",version='" + version + '\'' +
                ",requestCode=" + requestCode +
                ",properties=" + properties +
                ",createTimestamp=" + createTimestamp +
                '}';
    }

    public StringBuilderWrapper toStringBuilderWrapper() {
        // 使用简写的字符，尽计在日志里省掉不少字节
        return ThreadLocalStringBuilderUtils
                .append("Request{")
                .append("req=").append(requestId)
                .append(",ver=").append(version)
                .append(",rcd=").append(requestCode)
                .append(",ppt=").append(properties)
                .append(",ctt=").append(createTimestamp)
                .append('}');
    }

    /**
     * 如果是合法请求则返回null，否则返回错误信息。
     *
     * @return
     */
    public String validate() {
        // The default accepts every request; subclasses may override this to return an error
        // message.
        return null;
    }

    public boolean needAuth() {
        // Reads the annotation from the runtime class through getAnnotation, so the @Auth on the
        // concrete request type is what counts.
        Auth authAnnotation = this.getClass().getAnnotation(Auth.class);
        return authAnnotation != null;
    }

    public boolean innerRequest() {
        Auth authAnnotation = this.getClass().getAnnotation(Auth.class);
        return authAnnotation != null && authAnnotation.scope() == Auth.Scope.INNER;
    }

    public boolean authIsV2Request() {
        Auth authAnnotation = this.getClass().getAnnotation(Auth.class);
        return authAnnotation != null && authAnnotation.version() == Auth.Version.V2;
    }

    public void sign(String secretKey) throws Exception {
        // The signature entry is removed from the source, so signing an already signed request
        // again with the same secret gives the same value, as long as nothing else has changed.
        this.setSignature(SignUtils.signWithHmacSha1(SignSourceGenerator.getSignSource(this), secretKey));//整个字符串签名
    }

    public boolean auth(String secretKey) throws Exception {
        // Requests without @Auth pass with no signature check at all.
        if (!needAuth()) {
            return true;
        }
        String signature = this.getSignature();
        if (StringUtils.isEmpty(signature)) {
            return false;
        }
        // Recomputes the signature with the receiver's secret; a change to any property, field or
        // code made after sign() changes the source and therefore the result.
        String expected = SignUtils.signWithHmacSha1(SignSourceGenerator.getSignSource(this), secretKey);
        // MessageDigest.isEqual takes the same time no matter where the bytes first differ; a null
        // recomputed value counts as a failure.
        return expected != null && MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

}
