/*
 * Cycles through a topic's queues on successive calls by remembering, per topic, the queue last
 * returned and choosing the one after it in the given list.
 */
package com.taltevik.jcq.client.common.impl;

import com.taltevik.jcq.client.common.QueueSelectStrategy;
import com.taltevik.jcq.common.queue.QueueRouteInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RoundRobinQueueSelectStrategy implements QueueSelectStrategy {

	public static final String STRATEGY_NAME = "RoundRobin";

	private ConcurrentMap<String, QueueRouteInfo> topicCurrentQueueMap = new ConcurrentHashMap<>();

	@Override
	public QueueRouteInfo selectQueue(String topic, List<QueueRouteInfo> queueRouteInfos) {
		if (queueRouteInfos == null || queueRouteInfos.isEmpty()) {
			return null;
		}

		/**TODO 非原子操作，存在并发性问题，可能多个线程同时拿到同一个queue
		 */
		QueueRouteInfo selectedQueue = queueRouteInfos.get(0);
		QueueRouteInfo currentQueue = topicCurrentQueueMap.get(topic);
		// indexOf matches by equals. If nothing was stored yet, or the stored queue is no longer
		// in the list, the index is -1 and selection restarts at the first queue. Example: 3
		// queues and a last index of 2 give (2+1)%3=0.
		int currentQueueIndex = queueRouteInfos.indexOf(currentQueue);
		if (currentQueueIndex >= 0) {
			selectedQueue = queueRouteInfos.get((currentQueueIndex + 1) % queueRouteInfos.size());
		}
		topicCurrentQueueMap.put(topic, selectedQueue);
		return selectedQueue;
	}
}
