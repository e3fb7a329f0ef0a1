/*
 * Holds the fields every reply shares, and subclasses add their payload and chain
 * super.toString(). The status starts as success, so a reply built without setResponseCode reports
 * success. The request id ties a reply to the request it answers.
 */
package com.taltevik.jcq.protocol;

import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every response. responseCode is one of {@link ResponseCode}; properties carry extra
 * values such as the route properties of a route response.
 */
public class Response {

    protected String requestId;

    /**
     * Default SUCCESS: success() is true until another code is set.
     */
    protected short responseCode = ResponseCode.SUCCESS;

    protected String remark;

    /**
     * Starts empty, so getProperties is non-null unless replaced with null.
     */
    protected Map<String, String> properties = new HashMap<>();

    public Response() {
    }

    public Response(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public short getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(short responseCode) {
        this.responseCode = responseCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Decided by the code alone; the remark and properties play no part.
     */
    public boolean success() {
        return responseCode == ResponseCode.SUCCESS;
    }

    @Override
    public String toString() {
        // Prints the code by name through ResponseCode.getName, unlike the builder form below.
        return "Response{" + "requestId='" + requestId + '\''
                + ",responseCode=" + ResponseCode.getName(responseCode)
                + ",remark='" + remark + '\''
                + ",properties=" + properties + '}';
    }

    public StringBuilderWrapper toStringBuilderWrapper() {
        // Builds nearly the same text into the wrapper from ThreadLocalStringBuilderUtils.append,
        // but writes responseCode as its raw number and not its name.
        return ThreadLocalStringBuilderUtils.append("Response{")
                .append("requestId='").append(requestId).append('\'')
                .append(",responseCode=").append(responseCode)
                .append(",remark='").append(remark).append('\'')
                .append(",properties=").append(properties)
                .append('}');
    }
}
