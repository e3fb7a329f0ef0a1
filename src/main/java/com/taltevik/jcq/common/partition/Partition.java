/*
 * Mutable description of one partition: owner, topic, id, permission and partitionTps. Identity in
 * equals and hashCode comes from topic and partitionId only, so instances that differ just in
 * owner, permission or partitionTps count as equal. This lets it key maps such as the
 * partition-to-broker map in PartitionTask.
 */
package com.taltevik.jcq.common.partition;

public class Partition {

    private String ownerId; //归属方ID
    private String topic;
    private String partitionId;
    private PartitionPermission partitionPermission;
    private int partitionTps;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPartitionId() {
        return partitionId;
    }

    /**
     * Changing topic or partitionId while the object is a hash map key leaves it stored under its
     * old hash.
     */
    public void setPartitionId(String partitionId) {
        this.partitionId = partitionId;
    }

    public PartitionPermission getPartitionPermission() {
        return partitionPermission;
    }

    public void setPartitionPermission(PartitionPermission partitionPermission) {
        this.partitionPermission = partitionPermission;
    }

    public int getPartitionTps() {
        return partitionTps;
    }

    public void setPartitionTps(int partitionTps) {
        this.partitionTps = partitionTps;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Partition partition = (Partition) object;

        // Throws NullPointerException if this topic or partitionId is null, so both must be set
        // before the object is compared or hashed.
        if (!topic.equals(partition.topic)) {
            return false;
        }
        return partitionId.equals(partition.partitionId);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals uses with the usual multiplier of 31, so equal
        // partitions always land in the same hash bucket.
        int result = topic.hashCode();
        result = 31 * result + partitionId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Partition{" +
                "ownerId=\'" + ownerId + '\'' +
                ", topic=\'" + topic + '\'' +
                ", partitionId=\'" + partitionId + '\'' +
                ", partitionPermission=" + partitionPermission +
                ", partitionTps=" + partitionTps +
                '}';
    }
}
