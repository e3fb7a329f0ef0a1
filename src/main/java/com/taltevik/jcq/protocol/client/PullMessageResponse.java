/*
 * Carries the result of a pull: the list of messages, an ack index and a broker group id, on top
 * of the base response's request id, code, remark and properties. Callers fill it through the
 * setters, and both text forms render every field, with the messages going through ToStringHelper.
 */
package com.taltevik.jcq.protocol.client;

import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.Response;
import com.taltevik.jcq.protocol.ResponseCode;
import com.taltevik.jcq.protocol.ToStringHelper;

import java.util.List;

public class PullMessageResponse extends Response {

    /**
     * Left null by both constructors until setMessages is called; both text forms pass it to
     * ToStringHelper as it stands.
     */
    private List<Message> messages;
    private long ackIndex;
    private String brokerGroupId;

    public PullMessageResponse() {

    }

    public PullMessageResponse(String requestId) {
        super(requestId);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public long getAckIndex() {
        return ackIndex;
    }

    public void setAckIndex(long ackIndex) {
        this.ackIndex = ackIndex;
    }

    public String getBrokerGroupId() {
        return brokerGroupId;
    }

    public void setBrokerGroupId(String brokerGroupId) {
        this.brokerGroupId = brokerGroupId;
    }

    /**
     * Renders the response code by name through ResponseCode.getName, whereas
     * toStringBuilderWrapper appends the raw code value.
     */
    @Override
    public String toString() {
        return "PullMessageResponse{"
                + "requestId='" + requestId + '\''
                + ",responseCode=" + ResponseCode.getName(responseCode)
                + ",remark='" + remark + '\''
                + ",properties=" + properties
                + ",messages=" + ToStringHelper.simpleMessagesToString(messages)
                + ",ackIndex=" + ackIndex
                + ",brokerGroupId='" + brokerGroupId + '\''
                + "}";
    }

    /**
     * Appends the base-class fields itself instead of delegating to super, keeping the order:
     * request fields, then messages, then ackIndex and brokerGroupId.
     */
    @Override
    public StringBuilderWrapper toStringBuilderWrapper() {
        ThreadLocalStringBuilderUtils.append("PullMessageResponse{")
                .append("requestId='").append(requestId).append('\'')
                .append(",responseCode=").append(responseCode)
                .append(",remark='").append(remark).append('\'')
                .append(",properties=").append(properties)
                .append(",messages=");
        // Its return value is discarded, and the next statement starts again from
        // ThreadLocalStringBuilderUtils.append, so these three statements must stay in this order.
        ToStringHelper.messagesToBuilderWrapper(messages);
        return ThreadLocalStringBuilderUtils.append(",ackIndex=").append(ackIndex)
                .append(",brokerGroupId='").append(brokerGroupId).append('\'')
                .append("}");
    }
}
