/*
 * Extends Message with a store time kept in a long field; the setMessageId override only delegates
 * to Message, and toString wraps Message's own text together with the store time.
 */
package com.taltevik.jcq.protocol;

public class MessageExt extends Message {

    private long storeTime;

    public long getStoreTime() {
        return storeTime;
    }

    public void setStoreTime(long storeTime) {
        this.storeTime = storeTime;
    }

    @Override
    public void setMessageId(String messageId) {
        super.setMessageId(messageId);
    }

    @Override
    public String toString() {
        return "MessageExt{" +
                ",message ='" + super.toString() + '\'' +
                ",storeTime=" + storeTime + "}";
    }
}
