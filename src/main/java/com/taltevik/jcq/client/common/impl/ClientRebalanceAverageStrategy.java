/*
 * Splits a topic's queues evenly across a consumer group, so each client computes its own
 * contiguous share from the same inputs. The share depends on the client's position in
 * allClientIds, so every client must see that list in the same order to avoid overlaps or gaps.
 * Invalid input yields an empty list rather than an exception.
 */
package com.taltevik.jcq.client.common.impl;

import com.taltevik.jcq.client.common.ClientRebalanceStrategy;
import com.taltevik.jcq.common.queue.QueueRouteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRebalanceAverageStrategy implements ClientRebalanceStrategy {

    private static final Logger logger = LoggerFactory.getLogger(ClientRebalanceAverageStrategy.class);

    @Override
    public List<QueueRouteInfo> selectQueues(List<QueueRouteInfo> queueRouteInfos, String clientId, List<String> allClientIds, Object extendParam) {

        String errorMsg;
        // A null or empty queue list, an empty client list, or a clientId absent from allClientIds
        // all end here with an info log and an empty result.
        if ((errorMsg = checkParam(queueRouteInfos, clientId, allClientIds)) != null) {
            logger.info("selectQueues invalid param,clientId is {},msg is {}", clientId, errorMsg);
            return Collections.emptyList();
        }
        // 被分配至该client的队列数量和开始索引不仅需要考虑queueRouteInfos.size() 和 allClientIds.size()，
        // 还需要考虑余数 queueRouteInfos.size() % allClientIds.size()
        int clientIndex = allClientIds.indexOf(clientId); // 第几个client，注意：该取决于allClientIds的顺序
        // Example: 10 queues and 3 clients give remainder 1 and average 3. Client 0 starts at 0
        // and takes 4 (queues 0-3). Client 1 starts at 3+min(1,1)=4 and takes 3 (queues 4-6).
        // Client 2 starts at 6+1=7 and takes 3 (queues 7-9).
        int queueModClient = queueRouteInfos.size() % allClientIds.size();
        // averageQueueForClient 该client人均队列数，若 queueRouteInfos.size() < allClientIds.size() 则为1，因为多了没有用
        int averageQueueForClient = queueRouteInfos.size() < allClientIds.size() ? 1 : queueRouteInfos
                .size() / allClientIds.size();
        // startIndexForClient 开始索引，需要加上 queueModClient 的数量
        int startIndexForClient = (queueRouteInfos.size() > allClientIds.size()) ? averageQueueForClient
                * clientIndex + Math.min(clientIndex, queueModClient) : averageQueueForClient * clientIndex;
        // 如果有余数，且已经过了子数(queueModClient)，就认为当前使用averageQueueForClient，反之 + 1
        int queueNumForClient = (queueRouteInfos.size() > allClientIds.size() && clientIndex < queueModClient
                && queueModClient > 0) ? averageQueueForClient + 1 : averageQueueForClient;
        // 数量分配好了，开始按队列ID依次初始化
        List<QueueRouteInfo> result = new ArrayList<>(queueNumForClient);
        // With fewer queues than clients, each client still gets one queue and the modulo wraps
        // the index. For example, 2 queues and 3 clients give client 2 start index 2, which maps
        // to queue 0, shared with client 0.
        for (int i = 0; i < queueNumForClient; i++) {
            // 若被分配至该client的队列数大于queueRouteInfos的size，会出现超标导致后续队列重复，即对队列和客户端进行循环
            result.add(queueRouteInfos.get((startIndexForClient + i) % queueRouteInfos.size()));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("queues:{} assigned for client:{}", result, clientId);
        }
        return result;
    }

    private String checkParam(List<QueueRouteInfo> queueRouteInfos, String clientId, List<String> allClientIds) {
        if (queueRouteInfos == null || queueRouteInfos.isEmpty())
            return "queueRouteInfo is empty";
        if (allClientIds == null || allClientIds.isEmpty())
            return "client is empty";
        if (!allClientIds.contains(clientId))
            return clientId + " is not in allClientIds";
        return null;
    }
}
