/*
 * Asks to remove a registered client, identified by client id and instance type, with a consumer
 * group needed only for consumers; the constructor sets RequestCode.UNREGISTER_CLIENT. validate
 * returns the first problem as text, or null once the required fields are set.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.auth.Auth;
import com.taltevik.jcq.common.client.ClientInstanceType;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;

@Auth(scope = Auth.Scope.OUTER)
public class UnregisterClientRequest extends Request {

    private String clientId;
    private String consumerGroupId;
    private ClientInstanceType clientInstanceType;

    public UnregisterClientRequest() {
        this.requestCode = RequestCode.UNREGISTER_CLIENT;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    public ClientInstanceType getClientInstanceType() {
        return clientInstanceType;
    }

    public void setClientInstanceType(ClientInstanceType clientInstanceType) {
        this.clientInstanceType = clientInstanceType;
    }

    /**
     * With clientInstanceType null or UNKNOWN the request fails even when clientId is set. A
     * consumer with an empty consumerGroupId fails, while any other known type passes with no
     * group at all.
     */
    @Override
    public String validate() {
        String result = super.validate();
        // Any non-null base result counts as a failure here, including an empty string.
        if (result != null) {
            return result;
        }
        if (StringUtils.isEmpty(this.clientId)) {
            return "clientId is empty";
        }
        if (this.clientInstanceType == null || this.clientInstanceType == ClientInstanceType.UNKNOWN) {
            return "clientInstanceType is null or UNKNOWN";
        }
        if (this.clientInstanceType == ClientInstanceType.CONSUMER
                && StringUtils.isEmpty(this.consumerGroupId)) {
            return "clientInstanceType is CONSUMER but consumerGroupId is empty";
        }
        return null;
    }

    /**
     * Prints the base-class fields directly rather than calling super.toString.
     */
    @Override
    public String toString() {
        return "UnregisterClientRequest{"
                + "clientId='" + clientId + '\''
                + ", consumerGroupId='" + consumerGroupId + '\''
                + ", clientInstanceType=" + clientInstanceType
                + ", requestId='" + requestId + '\''
                + ", version='" + version + '\''
                + ", requestCode=" + requestCode
                + ", properties=" + properties
                + ", createTimestamp=" + createTimestamp
                + '}';
    }
}
