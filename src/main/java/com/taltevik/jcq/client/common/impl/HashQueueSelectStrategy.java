/*
 * Picks a queue by hashing a key, so the same key maps to the same queue while the list is
 * unchanged. A null or empty key maps to the first queue, and a null or empty list yields null.
 */
package com.taltevik.jcq.client.common.impl;

import com.taltevik.jcq.client.common.QueueSelectStrategy;
import com.taltevik.jcq.common.queue.QueueRouteInfo;
import com.taltevik.jcq.common.utils.StringUtils;

import java.util.List;

public class HashQueueSelectStrategy implements QueueSelectStrategy {

	public static final String STRATEGY_NAME = "Hash";

	/**
	 * 根据key进行hash选择queue
	 *
	 * @param hashKey 大部分情况是使用MessageKey，但是也可能会使用TopicName
	 */
	@Override
	public QueueRouteInfo selectQueue(String hashKey, List<QueueRouteInfo> queueRouteInfos) {
		if (queueRouteInfos == null || queueRouteInfos.isEmpty()) {
			return null;
		}

		int hashCode = getHashCodeFromKey(hashKey);
		return queueRouteInfos.get(hashCode % queueRouteInfos.size());
	}

	private int getHashCodeFromKey(String hashKey) {
		if (StringUtils.isEmpty(hashKey)) {
			return 0;
		}
		int originalHashCode = hashKey.hashCode();
		// Math.abs(Integer.MIN_VALUE) is still negative, so that one hash is replaced by MAX_VALUE
		// to keep the modulo index non-negative.
		return originalHashCode == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(originalHashCode);
	}
}
