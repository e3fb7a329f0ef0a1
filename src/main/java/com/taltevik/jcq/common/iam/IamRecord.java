/*
 * Holds a user id together with four topic lists. Each list starts empty and non-null, but a
 * setter can replace it with any list, including null. The getters return the stored list itself,
 * so changes made by a caller alter the record.
 */
package com.taltevik.jcq.common.iam;

import java.util.ArrayList;
import java.util.List;

public class IamRecord {

    private String userId;
    /**
     * Initialized here so that a record built by either constructor has usable lists until a
     * setter replaces them.
     */
    private List<String> ownTopicList = new ArrayList<>();
    private List<String> pubSubTopicList = new ArrayList<>();
    private List<String> pubTopicList = new ArrayList<>();
    private List<String> subTopicList = new ArrayList<>();

    public IamRecord() {

    }

    /**
     * Sets the id through the setter. The lists keep their empty defaults.
     */
    public IamRecord(String userId) {
        setUserId(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getOwnTopicList() {
        return ownTopicList;
    }

    public void setOwnTopicList(List<String> ownTopicList) {
        this.ownTopicList = ownTopicList;
    }

    public List<String> getPubSubTopicList() {
        return pubSubTopicList;
    }

    public void setPubSubTopicList(List<String> pubSubTopicList) {
        this.pubSubTopicList = pubSubTopicList;
    }

    public List<String> getPubTopicList() {
        return pubTopicList;
    }

    public void setPubTopicList(List<String> pubTopicList) {
        this.pubTopicList = pubTopicList;
    }

    public List<String> getSubTopicList() {
        return subTopicList;
    }

    public void setSubTopicList(List<String> subTopicList) {
        this.subTopicList = subTopicList;
    }

}
