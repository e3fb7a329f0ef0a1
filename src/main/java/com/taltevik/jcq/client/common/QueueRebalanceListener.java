/*
 * Callback that receives the new string-keyed lists of queue routes after a rebalance.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.common.queue.QueueRouteInfo;

import java.util.List;
import java.util.Map;

public interface QueueRebalanceListener {
    void queueRebalanced(Map<String, List<QueueRouteInfo>> queueRouteInfoMap);
}
