/*
 * Describes one broker machine: its group and broker ids, internal and external addresses,
 * availability zone and TPS ceiling, filled through either constructor or the setters. validate
 * accepts an instance only when every string field is non-empty and the TPS limit is positive.
 * equals and hashCode compare all six fields, so two brokers with the same group and broker id but
 * different addresses are unequal.
 */
package com.taltevik.jcq.common.broker;

import com.taltevik.jcq.common.Validator;
import com.taltevik.jcq.common.utils.StringUtils;

import java.util.Objects;

/**
 * broker机器信息
 *
 */
public class Broker implements Validator {
    private String brokerGroupId;
    private String brokerId;
    private String address;
    private String externalAddress;
    // 机器所在机房信息
    private String availableZone;
    // tps上限
    private int tpsUpperLimit;


    public Broker() {

    }

    /**
     * Leaves externalAddress null, so an instance built here fails validate until
     * setExternalAddress is called.
     */
    public Broker(String brokerGroupId, String brokerId, String address, String availableZone, int tpsUpperLimit) {
        this.brokerGroupId = brokerGroupId;
        this.brokerId = brokerId;
        this.address = address;
        this.availableZone = availableZone;
        this.tpsUpperLimit = tpsUpperLimit;
    }

    /**
     * Leaves availableZone null and tpsUpperLimit at 0, so validate returns false until both are
     * set.
     */
    public Broker(String brokerGroupId, String brokerId, String address, String externalAddress) {
        this.brokerGroupId = brokerGroupId;
        this.brokerId = brokerId;
        this.address = address;
        this.externalAddress = externalAddress;
    }

	public String getBrokerGroupId() {
		return brokerGroupId;
	}

	public void setBrokerGroupId(String brokerGroupId) {
		this.brokerGroupId = brokerGroupId;
	}

	public String getBrokerId() {
		return brokerId;
	}

	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public String getAvailableZone() {
		return availableZone;
	}

	public void setAvailableZone(String availableZone) {
		this.availableZone = availableZone;
	}

	public int getTpsUpperLimit() {
		return tpsUpperLimit;
	}

	public void setTpsUpperLimit(int tpsUpperLimit) {
		this.tpsUpperLimit = tpsUpperLimit;
	}

	@Override
    public boolean validate() {
        // A single missing field is enough to reject: a tpsUpperLimit of 0 or below fails even
        // when all five strings are filled.
        if (StringUtils.isEmpty(brokerGroupId) || StringUtils.isEmpty(brokerId)
            || StringUtils.isEmpty(address) || StringUtils.isEmpty(externalAddress)
            || StringUtils.isEmpty(availableZone) || tpsUpperLimit <= 0) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Lists all six fields; BrokerExt appends its own block directly after this text.
        return "Broker{" +
            "brokerGroupId='" + brokerGroupId + '\'' +
            ",brokerId='" + brokerId + '\'' +
            ",address='" + address + '\'' +
            ",externalAddress='" + externalAddress + '\'' +
            ",availableZone='" + availableZone + '\'' +
            ",tpsUpperLimit=" + tpsUpperLimit +
            '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Using getClass rather than instanceof means a BrokerExt or BrokerExtV3 never equals a
        // plain Broker, even when every field matches.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Broker broker = (Broker) obj;
        return Objects.equals(brokerGroupId, broker.getBrokerGroupId())
            && Objects.equals(brokerId, broker.getBrokerId())
            && Objects.equals(address, broker.getAddress())
            && Objects.equals(externalAddress, broker.getExternalAddress())
            && Objects.equals(availableZone, broker.getAvailableZone())
            && tpsUpperLimit == broker.getTpsUpperLimit();
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, in a multiply-by-31 chain with null
        // counted as 0, so equal brokers hash alike.
        int result = (brokerGroupId == null) ? 0 : brokerGroupId.hashCode();
        result = 31 * result + (brokerId == null ? 0 : brokerId.hashCode());
        result = 31 * result + (address == null ? 0 : address.hashCode());
        result = 31 * result + (externalAddress == null ? 0: externalAddress.hashCode());
        result = 31 * result + (availableZone == null ? 0: availableZone.hashCode());
        result = 31 * result + tpsUpperLimit;
        return result;
    }
}
