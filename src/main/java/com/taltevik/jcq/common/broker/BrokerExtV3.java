/*
 * Extends a broker record with two maps of double-valued figures, inbound ones keyed by string and
 * outbound ones keyed by SubscriptionTriple.
 */
package com.taltevik.jcq.common.broker;

import com.taltevik.jcq.common.subscription.SubscriptionTriple;

import java.util.HashMap;
import java.util.Map;

public class BrokerExtV3 extends Broker {
    /**
     * Both maps start empty, so the getters return a map rather than null unless a setter was
     * given null.
     */
    private Map<String, Map<String, Double>> netInMap = new HashMap<>();
    private Map<SubscriptionTriple, Map<String, Double>> netOutMap = new HashMap<>();

    public BrokerExtV3() {

    }

    public Map<String, Map<String, Double>> getNetInMap() {
        return netInMap;
    }

    public void setNetInMap(Map<String, Map<String, Double>> netInMap) {
        this.netInMap = netInMap;
    }

    public Map<SubscriptionTriple, Map<String, Double>> getNetOutMap() {
        return netOutMap;
    }

    public void setNetOutMap(Map<SubscriptionTriple, Map<String, Double>> netOutMap) {
        this.netOutMap = netOutMap;
    }

    @Override
    public String toString() {
        // Prints only Broker's fields; neither map appears.
        return super.toString();
    }
}
