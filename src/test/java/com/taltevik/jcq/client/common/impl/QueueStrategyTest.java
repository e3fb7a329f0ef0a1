/*
 * Checks the three client-side queue strategies with plain in-memory route lists and no server:
 * average rebalance across a client list, round robin per topic, and hashing a key to a queue.
 * Each test builds a fresh strategy, so no state carries over between tests.
 */
package com.taltevik.jcq.client.common.impl;

import com.taltevik.jcq.common.queue.QueueRouteInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class QueueStrategyTest {

    /**
     * Builds count routes that differ only in queue id, 0 to count-1, so the tests can compare
     * picks by id alone.
     */
    private static List<QueueRouteInfo> queues(int count) {
        List<QueueRouteInfo> queues = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            queues.add(new QueueRouteInfo("topic", "group", "127.0.0.1:1", i));
        }
        return queues;
    }

    private static List<Integer> ids(List<QueueRouteInfo> queues) {
        List<Integer> ids = new ArrayList<>();
        for (QueueRouteInfo queue : queues) {
            ids.add(queue.getQueueId());
        }
        return ids;
    }

    @Test
    public void averageRebalanceSplitsQueuesAmongClients() {
        ClientRebalanceAverageStrategy strategy = new ClientRebalanceAverageStrategy();
        List<String> two = Arrays.asList("c0", "c1");
        List<String> three = Arrays.asList("c0", "c1", "c2");

        // Five queues over two clients: c0 is expected to get the larger first share, 0 to 2, and
        // c1 the remaining 3 and 4.
        assertEquals(Arrays.asList(0, 1, 2), ids(strategy.selectQueues(queues(5), "c0", two, null)));
        assertEquals(Arrays.asList(3, 4), ids(strategy.selectQueues(queues(5), "c1", two, null)));
        // With two queues and three clients, the test expects c1 to get queue 1 and c2 to get
        // queue 0.
        assertEquals(Arrays.asList(1), ids(strategy.selectQueues(queues(2), "c1", three, null)));
        assertEquals(Arrays.asList(0), ids(strategy.selectQueues(queues(2), "c2", three, null)));
        // A client id that is missing from the client list gets an empty list, not an exception.
        assertTrue(strategy.selectQueues(queues(4), "stranger", two, null).isEmpty());
    }

    @Test
    public void roundRobinCyclesPerTopic() {
        RoundRobinQueueSelectStrategy strategy = new RoundRobinQueueSelectStrategy();
        List<QueueRouteInfo> queues = queues(3);
        List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            picked.add(strategy.selectQueue("a", queues).getQueueId());
        }
        // Four picks over three queues wrap around to 0 on the fourth pick.
        assertEquals(Arrays.asList(0, 1, 2, 0), picked);
        // Topic "b" starts at queue 0 even after "a" has advanced, so the counter is kept
        // separately for each topic.
        assertEquals(0, strategy.selectQueue("b", queues).getQueueId());
    }

    @Test
    public void hashPicksTheSameQueueForTheSameKey() {
        HashQueueSelectStrategy strategy = new HashQueueSelectStrategy();
        List<QueueRouteInfo> queues = queues(4);
        // The expected index is computed the same way the strategy is expected to compute it:
        // absolute hash code modulo the queue count.
        assertEquals(Math.abs("host-1".hashCode()) % 4, strategy.selectQueue("host-1", queues).getQueueId());
        assertSame(strategy.selectQueue("host-1", queues), strategy.selectQueue("host-1", queues));
        // A null key maps to queue 0, and an empty queue list yields null rather than an
        // exception.
        assertEquals(0, strategy.selectQueue(null, queues).getQueueId());
        assertEquals(null, strategy.selectQueue("host-1", new ArrayList<QueueRouteInfo>()));
    }
}
