/*
 * Holds a map from each partition to a broker string, set by constructor or setter; keys match by
 * topic and partitionId, as Partition defines equality.
 */
package com.taltevik.jcq.common.partition;

import java.util.HashMap;
import java.util.Map;

public class PartitionTask {
    private Map<Partition, String> partitionBrokerMap = new HashMap<>();

    public PartitionTask() {
    }

    /**
     * Stores the given map itself, not a copy, so later changes the caller makes show through
     * here.
     */
    public PartitionTask(Map<Partition, String> partitionBrokerMap) {
        this.partitionBrokerMap = partitionBrokerMap;
    }

    public Map<Partition, String> getPartitionBrokerMap() {
        return partitionBrokerMap;
    }

    public void setPartitionBrokerMap(Map<Partition, String> partitionBrokerMap) {
        this.partitionBrokerMap = partitionBrokerMap;
    }

    @Override
    public String toString() {
        return "PartitionTask{" + "partitionBrokerMap=" + partitionBrokerMap + '}';
    }
}
