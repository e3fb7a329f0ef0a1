/*
 * Buffers trace points from a producer or consumer client and ships them as trace messages through
 * a dedicated trace producer. Callers append points, which are stamped with the local IP and
 * offered to a bounded queue; one fetch thread drains that queue in batches and hands each batch
 * to a two-thread send pool, which turns every point into a message on the trace topic and sends
 * the batch asynchronously to one trace queue. Consumer-side appends also store the list under a
 * broker-address-and-ack-index key until getAndRemoveTracePoints takes it back. start must run
 * first, since it creates both pools and reads the topic and tenant; shutdown flushes for up to a
 * second, then stops the producer and pools.
 */
package com.taltevik.jcq.client.trace;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.common.ClientInstance;
import com.taltevik.jcq.client.common.QueueSelectStrategy;
import com.taltevik.jcq.client.common.impl.HashQueueSelectStrategy;
import com.taltevik.jcq.client.producer.AsyncSendCallback;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.client.producer.ProducerConfig;
import com.taltevik.jcq.client.producer.ProducerFactory;
import com.taltevik.jcq.common.constants.Constants;
import com.taltevik.jcq.common.queue.QueueRouteInfo;
import com.taltevik.jcq.common.thread.ThreadFactoryImpl;
import com.taltevik.jcq.common.trace.TracePoint;
import com.taltevik.jcq.common.trace.TraceStringHelper;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.utils.SystemClock;
import com.taltevik.jcq.common.utils.SystemUtils;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.MessageUtils;
import com.taltevik.jcq.protocol.client.SendMessageResponse;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息消费（发送）链路追踪客户端
 */
public class DefaultTraceDispatcherImpl implements TraceDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTraceDispatcherImpl.class.getName());

    /**
     * Both traceTopic and tenantId are read from the producer's queue selector in start, so they
     * stay null until start has run.
     */
    private String traceTopic;
    private String tenantId;
    private Producer traceProducer;
    private String hostClientIp; //采集以及发送消息的客户端(挂载在Producer或者Consumer的IP)
    private ClientInstance hostClient;
    /**
     * Entries stay until getAndRemoveTracePoints removes them, so a key that is never fetched
     * stays in the map.
     */
    private Map<String, List<TracePoint>> consumerTraceMap;
    /**
     * Capped at 2048; append uses offer, so when the queue is full points are dropped and append
     * returns false instead of blocking.
     */
    private BlockingQueue<TracePoint> traceQueue;
    /**
     * Limits how many points FetchTraceTask puts in one batch and is also the trace producer's
     * per-batch message limit, so one batch fits one send.
     */
    private final int batchSize;
    /**
     * Capped at 1024 and backs the send pool; waitForFlush watches it together with traceQueue.
     */
    private BlockingQueue<Runnable> sendTraceThreadPoolQueue;
    private ExecutorService sendTraceExecutor;
    private ExecutorService fetchTraceExecutor;
    private QueueSelectStrategy queueSelectStrategy;

    /**
     * Stops start from running twice and keeps the fetch loop alive; shutdown clears it so the
     * loop ends after its current round.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Builds a bounded pipeline: at most 2048 pending trace points, batches of 32, and at most
     * 1024 queued send tasks. The trace producer reuses the host client's credentials, meta server
     * address and token. A trace producer that cannot be created fails the host client's creation.
     */
    public DefaultTraceDispatcherImpl(ClientInstance clientInstance) throws ClientException {
        batchSize = 32;
        traceQueue = new ArrayBlockingQueue<TracePoint>(2048);
        consumerTraceMap = new HashMap<String, List<TracePoint>>();
        sendTraceThreadPoolQueue = new LinkedBlockingQueue<Runnable>(1024);
        queueSelectStrategy = new HashQueueSelectStrategy();

        hostClient = clientInstance;
        hostClientIp = SystemUtils.getLocalIpAddress();

        ProducerConfig producerConfig = new ProducerConfig();
        producerConfig.setMaxMsgNumsPerBatch(batchSize);
        producerConfig.setEnableCompress(true);
        producerConfig.setForTrace(true);
        producerConfig.setMetaServerAddress(hostClient.getClientConfig().getMetaServerAddress());
        try {
            traceProducer = ProducerFactory.getInstance().createProducer(clientInstance.getAccessKey(), clientInstance.getSecretKey(), producerConfig);
            // The token is copied onto the producer's own config after creation, separately from
            // the keys passed to createProducer.
            traceProducer.getClientConfig().setToken(clientInstance.getClientConfig().getToken());
        } catch (ClientException e) {
            logger.warn("failed to create trace producer.");
            throw e;
        }
    }

    @Override
    public void start() {
        // compareAndSet makes any second call a logged no-op.
        if (!isRunning.compareAndSet(false, true)) {
            logger.warn("trace dispatcher already started.");
            return;
        }
        // A failed producer start is only logged; the topic and tenant are still read and both
        // pools still start.
        try {
            traceProducer.start();
        } catch (ClientException e) {
            logger.warn("failed to start trace producer.");
        }
        traceTopic = traceProducer.getQueueSelector().getTraceTopic();
        tenantId = traceProducer.getQueueSelector().getTenantId();
        // Core and max are both 2, so no more than two batches are sent at once and the rest wait
        // in sendTraceThreadPoolQueue.
        sendTraceExecutor = new ThreadPoolExecutor(
                2, 2,
                Constants.MINUTE,
                TimeUnit.MILLISECONDS,
                this.sendTraceThreadPoolQueue,
                new ThreadFactoryImpl("TraceProduceThread_"));

        // A single thread that runs the endless FetchTraceTask loop submitted below.
        fetchTraceExecutor = new ThreadPoolExecutor(
                1, 1,
                Long.MAX_VALUE,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactoryImpl("FetchTraceThread_"));

        fetchTraceExecutor.submit(new FetchTraceTask());
    }

    @Override
    public boolean append(List<TracePoint> tracePoints) {
        // flag ANDs every offer, so one rejected point makes the result false while points already
        // queued stay queued and later points are still offered.
        boolean flag = true;

        // A null or empty list counts as success.
        if (tracePoints == null || tracePoints.isEmpty()) {
            return true;
        }

        for (TracePoint tracePoint : tracePoints) {
            tracePoint.setClientAddress(hostClientIp);
            flag &= traceQueue.offer(tracePoint);
        }

        if (flag) {
            logger.debug("TracePoints: {} appended.", tracePoints);
        } else {
            logger.warn("TracePoints: {} append failed.", tracePoints);
        }

        return flag;
    }

    @Override
    public boolean append(List<TracePoint> tracePoints, String brokerAddress, long ackIndex) {
        // The list is recorded for ack lookup only when every point was queued; on a partial
        // failure the accepted points are still sent but nothing is stored.
        if (!append(tracePoints)) {
            return false;
        }
        // A later append with the same broker address and ack index replaces the earlier list.
        consumerTraceMap.put(StringUtils.join(new String[]{brokerAddress, String.valueOf(ackIndex)}), tracePoints);
        logger.debug("TracePoints: {}, BrokerAddress: {}, AckIndex: {} appended.", tracePoints, brokerAddress, ackIndex);
        return true;
    }

    @Override
    public List<TracePoint> getAndRemoveTracePoints(String brokerAddress, long ackIndex) {
        // Builds the key the same way as append; returns null when nothing is stored for the pair.
        return consumerTraceMap.remove(StringUtils.join(new String[]{brokerAddress, String.valueOf(ackIndex)}));
    }

    @Override
    public void waitForFlush() {
        //最久等待1秒
        long endTime = SystemClock.now() + Constants.SECOND;
        // Checks every 5 ms until both queues are empty or one second has passed; a batch a send
        // thread has already taken is in neither queue, so empty queues do not mean it was sent.
        while ((!this.traceQueue.isEmpty() || !this.sendTraceThreadPoolQueue.isEmpty()) && SystemClock.now() < endTime) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                break;
            }
        }

        logger.info("Trace queue flush done. Left trace: {}, task: {}", traceQueue.size(), sendTraceThreadPoolQueue.size());
    }

    @Override
    public void shutdown() {
        // Flushing happens while isRunning is still true, so the fetch loop can keep draining
        // traceQueue during the wait.
        waitForFlush();
        try {
            isRunning.set(false);
            traceProducer.shutdown();
        } catch (ClientException e) {
            logger.warn("ClientException happened when shutdown trace producer.");
        }
        fetchTraceExecutor.shutdown();
        sendTraceExecutor.shutdown();
    }

    /**
     * Each round polls up to batchSize points, waiting at most 5 ms per poll, and the first empty
     * poll ends the batch; with 40 points queued this gives a batch of 32, then one of 8.
     */
    class FetchTraceTask implements Runnable {
        @Override
        public void run() {
            while (isRunning.get()) {
                List<TracePoint> tracePoints = new ArrayList<TracePoint>();
                for (int i = 0; i < batchSize; i++) {
                    TracePoint tracePoint = null;
                    try {
                        // An interrupted poll is logged and leaves tracePoint null, which ends the
                        // batch.
                        tracePoint = traceQueue.poll(5, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        logger.warn("Exception happened when poll TracePoint from traceQueue.", e);
                    }
                    if (tracePoint == null) {
                        break;
                    }
                    tracePoints.add(tracePoint);
                }
                // Empty rounds submit nothing and the loop simply polls again.
                if (!tracePoints.isEmpty()) {
                    try {
                        // With two busy threads and 1024 queued tasks the pool rejects the task;
                        // the exception is logged and that batch is dropped.
                        sendTraceExecutor.submit(new SendTraceMessageTask(tracePoints));
                    } catch (Exception e) {
                        logger.warn("sendTraceExecutor submit task error, tracePoints: {}, Exception:", tracePoints, e);
                    }
                }
            }
        }
    }

    class SendTraceMessageTask implements Runnable {
        List<TracePoint> tracePoints;

        public SendTraceMessageTask(List<TracePoint> tracePoints) {
            this.tracePoints = tracePoints;
        }

        @Override
        public void run() {
            // A ClientException from building or sending is logged and the batch is not retried.
            try {
                sendTraceMessage();
            } catch (ClientException e) {
                logger.warn("Exception happened when send trace message.", e);
            }
        }

        private void sendTraceMessage() throws ClientException {
            List<Message> traceMessages = new ArrayList<Message>();
            List<QueueRouteInfo> queueRouteInfos = traceProducer.getQueueSelector().getTraceQueueRoutes();
            // The queue is chosen by HashQueueSelectStrategy from the host client's instance id,
            // and every message in the batch goes to that one queue.
            QueueRouteInfo queueRouteInfo = queueSelectStrategy.selectQueue(hostClient.getInstanceId(), queueRouteInfos);
            // With no trace route the whole batch is dropped with a warning.
            if (queueRouteInfo == null) {
                logger.warn("Failed to get Trace queue in cluster.");
                return;
            }

            int queueId = queueRouteInfo.getQueueId();

            for (TracePoint tracePoint : tracePoints) {
                // The tenant is set at send time, from the value read in start.
                tracePoint.setTenantId(tenantId);
                String traceString = TraceStringHelper.getTraceStringFromTracePoint(tracePoint);
                Message message = new Message();
                message.setTopic(traceTopic);
                try {
                    // Each trace message reuses the traced message's id; a failure here aborts the
                    // whole batch before anything is sent.
                    MessageUtils.internalSetMessageId(message, tracePoint.getMessageId());
                } catch (Exception e) {
                    throw new ClientException("internalSetMessageId error.", ClientExceptionCode.OTHER.getCode());
                }
                message.setBody(traceString.getBytes(Charset.forName("UTF-8")));
                message.setQueueId(queueId);
                traceMessages.add(message);
            }

            // Both callbacks only log, so a failed send is not retried.
            traceProducer.sendMessageAsync(traceMessages, new AsyncSendCallback() {
                @Override
                public void onResponse(SendMessageResponse response) {
                    logger.debug("Got Send trace messages response: {}.", response);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.warn("Exception happened when async send message.", throwable);
                }
            }, 0, queueId);
        }
    }
}
