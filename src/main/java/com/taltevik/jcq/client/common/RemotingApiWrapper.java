/*
 * A process-wide singleton that sends protocol requests to broker and manager addresses over one
 * shared communication client, in sync, async and one-way modes. Each send builds a signed,
 * serialized unit. For broker addresses, it first makes sure a connect handshake has been done for
 * the client's access key, tracked per key in akConnectedBrokersMap. It then reacts to response
 * codes: it reconnects, backs off and retries, or switches to an alternative address taken from
 * the client's queue selector. Clients count themselves in with addReference and out with
 * shutdown. When the count reaches zero the communication client is shut down, and the next send
 * rebuilds it through checkCommunicationClientStatus, re-registering the PUSH_MESSAGE handler.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.communication.core.ChannelWrapper;
import com.taltevik.jcq.communication.core.CommunicationClientConfig;
import com.taltevik.jcq.communication.core.DefaultCommunicationClient;
import com.taltevik.jcq.communication.core.ResponseFuture;
import com.taltevik.jcq.communication.exception.CommunicationException;
import com.taltevik.jcq.communication.exception.CommunicationTimeoutException;
import com.taltevik.jcq.communication.portal.CommunicationClient;
import com.taltevik.jcq.communication.portal.CommunicationRequestHandler;
import com.taltevik.jcq.communication.portal.InvokeCallback;
import com.taltevik.jcq.communication.protocol.CommunicationType;
import com.taltevik.jcq.communication.protocol.CommunicationUnit;
import com.taltevik.jcq.communication.protocol.CommunicationUnitUtils;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;
import com.taltevik.jcq.protocol.ProtocolSerializer;
import com.taltevik.jcq.protocol.Request;
import com.taltevik.jcq.protocol.RequestCode;
import com.taltevik.jcq.protocol.Response;
import com.taltevik.jcq.protocol.ResponseCode;
import com.taltevik.jcq.protocol.client.ConnectBrokerRequest;
import com.taltevik.jcq.protocol.client.ConnectBrokerResponse;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created eagerly as a static singleton, so its communication client is started when the class
 * initializes. The client field is volatile because checkCommunicationClientStatus may swap it for
 * a new one after shutdown.
 */
public class RemotingApiWrapper {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(RemotingApiWrapper.class);

    /**
     * communication client
     */
    private volatile CommunicationClient communicationClient = new DefaultCommunicationClient(new CommunicationClientConfig());

    /**
     * singleton
     */
    private final static RemotingApiWrapper instance = new RemotingApiWrapper();

    /**
     * clientCount
     */
    public static final AtomicInteger clientCount = new AtomicInteger(0);

    /**
     * isCommunicationClientShutDown
     */
    private static AtomicBoolean isCommunicationClientShutDown = new AtomicBoolean(false);

    /**
     * akConnectedBrokersMap
     * <ak, set<brokerAddress>>
     */
    private ConcurrentMap<String, Set<String>> akConnectedBrokersMap = new ConcurrentHashMap<>();

    /**
     * private
     */
    private RemotingApiWrapper() {
        // Starts the first client for the singleton. Clients built after a shutdown are started in
        // checkCommunicationClientStatus instead.
        communicationClient.start();
    }

    /**
     * get RemotingApiWrapper instance
     *
     * @return RemotingApiWrapper
     */
    public static RemotingApiWrapper getInstance() {
        // Always returns the same object. The communication client it wraps may be replaced after
        // shutdown, so state is read through this instance each time.
        return instance;
    }

    /**
     * when remotingApiWrapper's communicationClient is shutdown, if a new client is created with same
     * remotingApiWrapper, a new communicationClient should be registered with same requestProcessor.
     */
    private static void checkCommunicationClientStatus() {
        // Exactly one caller rebuilds the client after shutdown, under the lock that shutdown also
        // takes. The flag is cleared only once the new client is ready, so every other caller
        // waits for it instead of going on with the closed one.
        if (isCommunicationClientShutDown.get()) {
            synchronized (RemotingApiWrapper.class) {
                if (isCommunicationClientShutDown.get()) {
                    logger.info("create a new communicationClient after shutdown.");
                    // Assigned to the volatile field, so threads that later read
                    // communicationClient see the new client.
                    instance.communicationClient = new DefaultCommunicationClient(new CommunicationClientConfig());
                    instance.communicationClient.start();
                    // Only PUSH_MESSAGE is registered on the rebuilt client, with a null executor
                    // that registerRequestCode2Processor passes through unchanged to
                    // registerHandler.
                    Map<Short, ExecutorService> map = new HashMap<>();
                    map.put(RequestCode.PUSH_MESSAGE, null);
                    instance.registerRequestCode2Processor(map, RequestHandler.getInstance());
                    logger.info("register PUSH_MESSAGE code:{} to handler:{} ", RequestCode.PUSH_MESSAGE, RequestHandler.getInstance());
                    isCommunicationClientShutDown.set(false);
                }
            }
        }
    }

    /**
     * increase the reference count of clients
     */
    public void addReference() {
        // Increment this static count
        clientCount.incrementAndGet();
    }

    /**
     * Uses the client's configured send timeout, both for each attempt and for any handshake made
     * on the way.
     */
    public <T extends Response> T sync(ClientInstance clientInstance, String destAddress,
        Request request, Class<T> responseClass) throws ClientException {

        return sync(clientInstance, destAddress, request, responseClass,
            clientInstance.getClientConfig().getSendTimeout());
    }

    /**
     * Broker requests get a handshake check before sending. Requests that isRequest2Manager flags
     * go straight to commonSyncWithRetry. For those requests, commonSyncWithRetry also skips
     * handshakes and never switches address on communication errors.
     */
    public <T extends Response> T sync(ClientInstance clientInstance, String destAddress,
        Request request, Class<T> responseClass, long timeout) throws ClientException {

        // A mutable holder, so that when commonSyncWithRetry switches address this method still
        // sees the address finally used.
        AddressWrapper addressWrapper = new AddressWrapper(destAddress);
        boolean isRequest2Manager = isRequest2Manager(request.getRequestCode());
        if (!isRequest2Manager) {
            // Throws ClientException before any request is sent if the handshake to this broker
            // fails.
            checkChannel(addressWrapper, clientInstance, timeout);
        }
        T response = commonSyncWithRetry(clientInstance, request, addressWrapper, responseClass, timeout);
        // the channel used for a request to the manager doesn't keep its heartbeat service.
        if (isRequest2Manager) {
            // Looks up the channel of the address actually used, which may differ from destAddress
            // after a switch. If no channel is known, nothing is stopped.
            ChannelWrapper channelWrapper = communicationClient.getChannelWrapperByAddress(addressWrapper.getAddress());
            if (channelWrapper != null) {
                channelWrapper.shutdownHeartbeatService();
            }
        }
        // May be a failure response returned after retries ran out or with no alternative left, so
        // callers check success().
        return response;
    }

    public <T extends Response> void async(ClientInstance clientInstance, String destAddress,
        Request request, AsyncRequestCallback asyncRequestCallback, Class<T> responseClass) throws ClientException {

        // Same as the timed overload, using the configured send timeout.
        async(clientInstance, destAddress, request, asyncRequestCallback, responseClass,
            clientInstance.getClientConfig().getSendTimeout());
    }

    /**
     * Each public async call gets its own tried-address set seeded with destAddress, so switches
     * within this send never come back to an address already used.
     */
    public <T extends Response> void async(ClientInstance clientInstance, String destAddress,
        Request request, AsyncRequestCallback asyncRequestCallback, Class<T> responseClass, long timeout)
        throws ClientException {

        // start from try number 1
        async(clientInstance, destAddress, request, asyncRequestCallback, responseClass, 1, timeout,
            new HashSet<>(Collections.singleton(destAddress)));
    }

    /**
     * tryNum is the attempt number this call starts at. The loop retries only when invokeAsync
     * itself throws; failures reported to the callback re-enter this method with tryNum + 1. Each
     * re-entry rebuilds and re-signs the unit and runs checkChannel again. A switch goes only to an
     * alternative address not in triedAddresses, the addresses this send has used, and restarts at
     * 1, so each address gets one full attempt budget.
     */
    private <T extends Response> void async(ClientInstance clientInstance, String destAddress,
        Request request, AsyncRequestCallback asyncRequestCallback, Class<T> responseClass, int tryNum, long timeout,
        Set<String> triedAddresses)
        throws ClientException {
        // Rebuilds the shared client first if the last client count reached zero, so checkChannel
        // and invokeAsync run on a live client.
        checkCommunicationClientStatus();
        AddressWrapper addressWrapper = new AddressWrapper(destAddress);
        // When this is a re-entry from the callback, a handshake failure thrown here is caught by
        // the callback's catch block and reported through onException.
        checkChannel(addressWrapper, clientInstance, timeout);
        Exception exception = null;

        CommunicationUnit communicationUnit =
            buildRequestCommunicationUnit(request, CommunicationType.ASYNC_REQUEST, clientInstance);
        String warnMessage = "";
        // The budget is retries plus one. For example, maxRetryTimes 2 allows tries 1 to 3, and a
        // re-entry with tryNum 3 gets exactly one send.
        int maxTryTimes = clientInstance.getClientConfig().getMaxRetryTimes() + 1;
        int remoteCallRetryWaitTime = clientInstance.getClientConfig().getRemoteCallRetryWaitTime();

        // The loop only repeats when invokeAsync itself throws. Once the request is handed off,
        // the method returns and every later outcome is handled in the callback.
        for (int i = tryNum; i <= maxTryTimes; i++) {
            try {
                // Captured for the callback. After an address switch resets i to 0, this counts
                // from 1 again on the new address.
                final int currentTryNum = i;
                logger.debug("async send request: {}, destAddress: {}", request, addressWrapper.getAddress());

                communicationClient.invokeAsync(addressWrapper.getAddress(), communicationUnit, new InvokeCallback() {
                    @Override
                    public void operationComplete(ResponseFuture responseFuture) {
                        try {
                            // Compared with the budget computed on entry to this call. For
                            // example, with maxTryTimes 3 only the send made as try 3 is the last
                            // one.
                            boolean lastTryFlag = currentTryNum == maxTryTimes;
                            ICommunicationUnit responseCommunicationUnit = responseFuture.getResponseUnitImmediately();

                            /**
                             * responseUnit may be null if timeout occurs
                             */
                            if (responseCommunicationUnit == null || responseCommunicationUnit.getData() == null
                                || responseCommunicationUnit.getData().length == 0) {
                                logger.warn("got empty response from address: {} for request: {}",
                                    addressWrapper.getAddress(), request);
                                // if this is not last retry time, retry this async request
                                if (!lastTryFlag) {
                                    // Re-enters with the same address, the next try number and the
                                    // shared tried set. This rebuilds and re-signs the unit and
                                    // re-checks the channel.
                                    async(clientInstance, addressWrapper.getAddress(), request, asyncRequestCallback,
                                        responseClass, currentTryNum + 1, timeout, triedAddresses);
                                    return;
                                }

                                // On the last try, an empty or missing response becomes
                                // onException with a ClientException naming the address, not
                                // onResponse.
                                if (asyncRequestCallback != null) {
                                    asyncRequestCallback.onException(new ClientException(
                                        String.format("no response from address %s", addressWrapper.getAddress())));
                                }
                                return;
                            }

                            // A decoding failure is thrown into the catch below and reaches
                            // onException.
                            T response = ProtocolSerializer.decode(responseCommunicationUnit.getData(), responseClass);
                            if (response.success()) {
                                logger.debug("got response: {} from address: {}", response, addressWrapper.getAddress());
                                if (asyncRequestCallback != null) {
                                    asyncRequestCallback.onResponse(response);
                                }

                                return;
                            }

                            logger.warn("got response: {} from address: {} for request: {}", response,
                                addressWrapper.getAddress(), request);

                            // These codes trigger a switch at any try. SYNC_TIMEOUT and FAILED
                            // trigger one only on the last try, and only for broker requests.
                            boolean suggestSwitchBrokerFlag = suggestSwitchBrokerInResponse(response);
                            // switch to an alternative address if the response suggests it, or if the route may be
                            // stale after the last try.
                            if (suggestSwitchBrokerFlag || shouldRefreshRouteAfterLastTry(request, response,
                                lastTryFlag)) {
                                // When this returns a different address, getAlternativeAddress
                                // also drops the current address from this access key's handshake
                                // set, so a later send to it handshakes again.
                                String alternativeAddress =
                                    getAlternativeAddress(clientInstance, addressWrapper.getAddress());
                                // With no distinct alternative that this send has not tried, the
                                // failed response is delivered to onResponse, not reported as an
                                // exception.
                                if (alternativeAddress != null && !alternativeAddress.equals(addressWrapper.getAddress())
                                    && triedAddresses.add(alternativeAddress)) {
                                    // close current address
                                    closeChannel(addressWrapper);
                                    // Starts again at try 1 on the new address. The new call's
                                    // checkChannel performs the handshake there before sending.
                                    async(clientInstance, alternativeAddress, request, asyncRequestCallback,
                                        responseClass, 1, timeout, triedAddresses);
                                    logger.info(
                                        "re-invoked async function with destination address:{} to replace address:{} for request:{}[{}]",
                                        alternativeAddress, addressWrapper.getAddress(), request.getRequestId(),
                                        request.getRequestCode());
                                    return;
                                }
                                // The channel is closed only for codes that suggest a switch. A
                                // last-try SYNC_TIMEOUT or FAILED with no alternative leaves it
                                // open.
                                if (suggestSwitchBrokerFlag) {
                                    closeChannel(addressWrapper);
                                }
                                if (asyncRequestCallback != null) {
                                    asyncRequestCallback.onResponse(response);
                                }
                                return;
                            }
                            // if this is not last retry time, retry this async request
                            if (!lastTryFlag && suggestReconnectServerInResponse(response)) {
                                // reconnect to current address
                                connectBroker(addressWrapper, clientInstance, timeout);
                                // After a fresh handshake on the same address, re-enters with the
                                // next try number. If connectBroker throws, the catch below
                                // delivers it to onException.
                                async(clientInstance, addressWrapper.getAddress(), request, asyncRequestCallback,
                                    responseClass, currentTryNum + 1, timeout, triedAddresses);
                            } else if (!lastTryFlag && suggestRetryInResponse(response)) {
                                // Sleeps for remoteCallRetryWaitTime milliseconds on the thread
                                // running this callback, and only for the three rate-limit codes,
                                // before the retry.
                                if (shouldSlowDownRequestRate(response)) {
                                    Thread.sleep(remoteCallRetryWaitTime);
                                }
                                async(clientInstance, addressWrapper.getAddress(), request, asyncRequestCallback,
                                    responseClass, currentTryNum + 1, timeout, triedAddresses);

                            } else {
                                // if this is last retry time, or the error in the response doesn't suggest retry,
                                // callback to client.
                                if (asyncRequestCallback != null) {
                                    // A final failure response goes to onResponse, not
                                    // onException, so callbacks must check success() themselves.
                                    asyncRequestCallback.onResponse(response);
                                }
                            }
                        } catch (Exception e) {
                            // Catches failures from decoding, handshakes, re-entries and an
                            // interrupted sleep. The callback learns of them only here.
                            logger.warn("get exception when get response from responseFuture, request: {}[{}], exception: {}",
                                request.getRequestId(), request.getRequestCode(), e);
                            if (asyncRequestCallback != null) {
                                asyncRequestCallback.onException(e);
                            }
                        }
                    }
                }, timeout);

                // return if succeed
                return;
            } catch (Exception e) {
                // Only failures thrown synchronously by invokeAsync reach this block. Failures
                // that arrive later are handled in the callback.
                exception = e;
                warnMessage = String
                    .format("get exception when async request to address:[%s], request:[%s], exception:[%s]",
                        addressWrapper.getAddress(), request, e);
                logger.warn("get exception when async request to address:{}, request:{}, try number:{}",
                    addressWrapper.getAddress(), request, i);
                logger.warn("exception:", e);

                // Only communication failures switch address. Any other exception just uses up a
                // try on the same address.
                if (e instanceof CommunicationException) {
                    String alternativeAddress = getAlternativeAddress(clientInstance, addressWrapper.getAddress());
                    // triedAddresses.add returns false for an address this send has already used,
                    // so two addresses that name each other as alternatives are not tried in a
                    // loop.
                    if (alternativeAddress != null && !alternativeAddress.equals(addressWrapper.getAddress())
                        && triedAddresses.add(alternativeAddress)) {
                        addressWrapper.setAddress(alternativeAddress);
                        // A handshake failure here is thrown out of the catch block, ending the
                        // loop with that ClientException instead of the one built below.
                        checkChannel(addressWrapper, clientInstance, timeout);
                        i = 0; // if switch address, we are going to resend the request using new address.
                    }
                }
            }
        }

        // The code tells timeouts apart from other communication errors. For example, if the last
        // try timed out, the code is COMMUNICATION_TIMEOUT.
        if (exception != null && exception instanceof CommunicationException) {
            throw new ClientException(warnMessage,
                exception instanceof CommunicationTimeoutException ?
                    ClientExceptionCode.COMMUNICATION_TIMEOUT.getCode() :
                    ClientExceptionCode.COMMUNICATION_OTHER.getCode());
        }
        // Any other failure is thrown with only the message of the last exception.
        throw new ClientException(warnMessage);
    }

    /**
     * Sends without waiting for a reply. At most two sends are made, and the second goes only to a
     * different address after a CommunicationException. There is no tried-address set and no retry
     * on the same address.
     */
    public void oneway(ClientInstance clientInstance, String destAddress, Request request)
        throws ClientException {
        checkCommunicationClientStatus();
        AddressWrapper addressWrapper = new AddressWrapper(destAddress);
        // Handshakes with the configured send timeout before building the unit, so a handshake
        // failure throws before any send.
        checkChannel(addressWrapper, clientInstance, clientInstance.getClientConfig().getSendTimeout());
        CommunicationUnit communicationUnit =
            buildRequestCommunicationUnit(request, CommunicationType.ONE_WAY_REQUEST, clientInstance);

        String warnMessage = "";
        Exception exception = null;
        int maxTryTimes = 2; // The maximum number of send is 2
        for (int i = 1; i <= maxTryTimes; i++) {
            try {
                // the last try is made only if:
                // 1. the last exception is CommunicationException
                // 2. switch address (and switch success)
                if (i == maxTryTimes) {
                    // A failure on the first send that is not a CommunicationException ends the
                    // loop with no resend.
                    if (!(exception instanceof CommunicationException)) {
                        break;
                    }
                    String alternativeAddress = getAlternativeAddress(clientInstance, addressWrapper.getAddress());
                    // With no distinct alternative, the loop breaks and the first failure is what
                    // gets thrown.
                    if (alternativeAddress != null && !alternativeAddress.equals(addressWrapper.getAddress())) {
                        addressWrapper.setAddress(alternativeAddress);
                        // Unlike in async, a handshake failure here is inside the try, so it is
                        // caught and becomes the recorded final exception.
                        checkChannel(addressWrapper, clientInstance,
                            clientInstance.getClientConfig().getSendTimeout());
                    } else {
                        break;
                    }
                }
                logger.debug("oneway send request:{}, destAddress:{}", request, addressWrapper.getAddress());
                // The unit built once before the loop is sent unchanged to whichever address is
                // current.
                communicationClient.invokeOneway(addressWrapper.getAddress(), communicationUnit);

                // return if succeed
                return;
            } catch (Exception e) {
                exception = e;
                warnMessage = String
                    .format("get exception when oneway request to address:[%s], request:[%s], exception:[%s]",
                        addressWrapper.getAddress(), request, e);
                logger.warn("get exception when oneway request to address:{}, request:{}, try number:{}",
                    addressWrapper.getAddress(), request, i);
                logger.warn("exception:", e);
            }
        }

        // Timeouts and other communication errors get separate codes, as in async.
        if (exception != null && exception instanceof CommunicationException) {
            throw new ClientException(warnMessage,
                exception instanceof CommunicationTimeoutException ?
                    ClientExceptionCode.COMMUNICATION_TIMEOUT.getCode() :
                    ClientExceptionCode.COMMUNICATION_OTHER.getCode());
        }
        throw new ClientException(warnMessage);
    }

    /**
     * Mutates the request itself. The version, access key and token are set before sign is called,
     * so they are in place when the request is signed and encoded.
     */
    private CommunicationUnit buildRequestCommunicationUnit(Request request, CommunicationType communicationType,
        ClientInstance clientInstance) throws ClientException {
        request.setVersion(ClientConfig.CLIENT_VERSION.getVersion());
        // set accessKey and token
        request.setAccessKey(clientInstance.getAccessKey());
        // The token is sent as Base64 of its UTF-8 bytes, so a token "ab" becomes "YWI=". A token
        // that StringUtils.isEmpty flags leaves the field unset.
        if (!StringUtils.isEmpty(clientInstance.getClientConfig().getToken())) {
            request.setTaltevikToken(DatatypeConverter.printBase64Binary(
                clientInstance.getClientConfig().getToken().getBytes(Charset.forName("UTF-8"))));
        }

        // request sign.
        if (request.needAuth()) {
            try {
                // Only requests whose needAuth is true are signed. A signing failure is wrapped as
                // a ClientException with the cause attached.
                request.sign(clientInstance.getSecretKey());
            } catch (Exception e) {
                logger.warn("got exception:{} when sign request:{}", e, request);
                throw new ClientException("got exception when sign request", e);
            }
        }

        // The header carries the request code, the configured client type and the mode. The
        // payload is the encoded request.
        CommunicationUnit communicationUnit = CommunicationUnitUtils.createRequestCommunicationUnit(request.getRequestCode(),
            clientInstance.getClientConfig().getClientType(), communicationType);
        // serialize the request
        communicationUnit.setData(ProtocolSerializer.encode(request));
        return communicationUnit;
    }

    /**
     * Returns at once only when the address is connected and already recorded for this access key.
     * For example, a live channel that only another access key has handshaked on still triggers a
     * new handshake.
     */
    private void checkChannel(AddressWrapper addressWrapper, ClientInstance clientInstance, long timeout)
        throws ClientException {
        String address = addressWrapper.getAddress();
        boolean isConnected = communicationClient.isRemoteAddressConnected(address);

        // make sure the associated broker is authed for this AccessKey
        Set<String> addrSet = akConnectedBrokersMap.get(clientInstance.getAccessKey());
        if (isConnected && (addrSet != null) && addrSet.contains(address)) {
            return;
        }

        logger.info("isAlreadyConnected: {}, addrSet: {}, address: {}", isConnected, addrSet, address);
        // connectBroker throws ClientException on failure, so a send that needs this channel never
        // goes ahead without a successful handshake.
        connectBroker(addressWrapper, clientInstance, timeout);
    }

    /**
     * The handshake runs through commonSyncWithRetry, so it may retry or switch to an alternative
     * broker. addressWrapper then holds the broker that actually answered.
     */
    private void connectBroker(AddressWrapper addressWrapper, ClientInstance clientInstance, long timeout)
        throws ClientException {
        ConnectBrokerRequest connectBrokerRequest = new ConnectBrokerRequest();
        ConnectBrokerResponse connectBrokerResponse =
            commonSyncWithRetry(clientInstance, connectBrokerRequest, addressWrapper, ConnectBrokerResponse.class, timeout);
        // Any non-success response, including one returned after retries ran out, counts as a
        // failed handshake.
        if (connectBrokerResponse.success()) {
            logger.info("connect broker {} succeed.", addressWrapper.getAddress());
            Set<String> connectedBrokers = akConnectedBrokersMap.get(clientInstance.getAccessKey());
            if (connectedBrokers == null) {
                // Concurrent handshakes for one access key share the set that was put first.
                akConnectedBrokersMap.putIfAbsent(clientInstance.getAccessKey(), ConcurrentHashMap.<String>newKeySet());
                connectedBrokers = akConnectedBrokersMap.get(clientInstance.getAccessKey());
            }
            // Records the address held by the wrapper after any switch, so a handshake that moved
            // to an alternative marks that alternative.
            connectedBrokers.add(addressWrapper.getAddress());
        } else {
            String warnMessage = String
                .format("fail to build connection to address[%s], response code[%d], response remark[%s]",
                    addressWrapper.getAddress(), connectBrokerResponse.getResponseCode(),
                    connectBrokerResponse.getRemark());
            logger.warn(warnMessage);
            // The caller sees the response code and remark in the message.
            throw new ClientException(warnMessage);
        }
    }

    /**
     * notifyInstanceDown2Server
     *
     * @param clientInstance  clientInstance
     * @param destAddress     destAddress
     * @throws ClientException exception
     */
    public void notifyInstanceDown2Server(ClientInstance clientInstance, String destAddress) throws ClientException {

    }

    /**
     * commonSyncWithRetry
     * @param clientInstance clientInstance
     * @param request request
     * @param addressWrapper addressWrapper
     * @param responseClass responseClass
     * @param timeout timeout
     * @param <T>  template
     * @return template instance
     * @throws ClientException exception
     */
    private <T extends Response> T commonSyncWithRetry(ClientInstance clientInstance, Request request,
        AddressWrapper addressWrapper, Class<T> responseClass, long timeout) throws ClientException {
        // Builds and signs the unit once and reuses it on every attempt and address. Returns on
        // success or on a failure response that gets no retry, so callers must check success().
        // Throws ClientException only after all attempts fail or the thread is interrupted. If
        // every attempt got an empty response, that exception carries the empty-response message
        // and no code.
        checkCommunicationClientStatus();
        CommunicationUnit requestCommunicationUnit =
            buildRequestCommunicationUnit(request, CommunicationType.SYNC_REQUEST, clientInstance);

        String warnMessage = "";
        // For example, maxRetryTimes 0 gives a single attempt per address, with no retry for
        // SYNC_TIMEOUT or FAILED. On that single try, a broker request still may switch.
        int maxTryTimes = clientInstance.getClientConfig().getMaxRetryTimes() + 1;
        int remoteCallRetryWaitTime = clientInstance.getClientConfig().getRemoteCallRetryWaitTime();
        // A switch goes only to an address this call has not used yet, so two addresses that name
        // each other as alternative are each tried once with a full budget.
        Set<String> triedAddresses = new HashSet<>(Collections.singleton(addressWrapper.getAddress()));

        Exception exception = null;
        // Each pass is one attempt on the current address. Empty responses, reconnects and retry
        // codes all use up one pass.
        for (int i = 1; i <= maxTryTimes; i++) {

            ICommunicationUnit responseCommunicationUnit = null;
            try {
                logger.debug("sync send request:{}, destAddress:{}", request, addressWrapper.getAddress());

                // The timeout applies to each attempt separately, so the whole call can take up to
                // the budget times the timeout, plus any waits and handshakes.
                responseCommunicationUnit = communicationClient
                        .invokeSync(addressWrapper.getAddress(), requestCommunicationUnit, timeout);

                if (responseCommunicationUnit == null || responseCommunicationUnit.getData() == null
                        || responseCommunicationUnit.getData().length == 0) {
                    warnMessage =
                            String.format("got empty response from address:%s for request:%s", addressWrapper.getAddress(),
                                    request);
                    logger.warn(warnMessage);
                    // retry
                    continue;
                }

                // A decoding failure goes to the catch block. It is not a communication error, so
                // it only uses up a try.
                T response = ProtocolSerializer.decode(responseCommunicationUnit.getData(), responseClass);
                if (response.success()) {
                    logger.debug("got response:{} from address:{}", response, addressWrapper.getAddress());
                    return response;
                }

                logger.warn("got response:{} from address:{} for request:{}", response,
                    addressWrapper.getAddress(), request);

                boolean suggestSwitchBrokerFlag = suggestSwitchBrokerInResponse(response);
                boolean lastTryFlag = i == maxTryTimes;
                // For broker requests, a last-try SYNC_TIMEOUT or FAILED is treated like a switch
                // code. This gives the request one more full budget on another broker.
                if (suggestSwitchBrokerFlag || shouldRefreshRouteAfterLastTry(request, response, lastTryFlag)) {
                    String alternativeAddress = getAlternativeAddress(clientInstance, addressWrapper.getAddress());
                    if (alternativeAddress != null && !alternativeAddress.equals(addressWrapper.getAddress())
                        && triedAddresses.add(alternativeAddress)) {
                        // close current address
                        closeChannel(addressWrapper);
                        addressWrapper.setAddress(alternativeAddress);
                        // Skips the handshake for manager requests and for the handshake request
                        // itself. Otherwise a handshake that switched address would start another
                        // handshake from inside connectBroker.
                        if(!isRequest2Manager(request.getRequestCode()) && request.getRequestCode() != RequestCode.CONNECT_BROKER) {
                            checkChannel(addressWrapper, clientInstance, timeout);
                        }
                        // The loop's i++ makes this 1, so the new address gets the full number of
                        // attempts.
                        i = 0;
                        continue;
                    } else {
                        // With no distinct alternative that this call has not tried, the failed
                        // response is returned rather than thrown.
                        if (suggestSwitchBrokerFlag) {
                            closeChannel(addressWrapper);
                        }
                        // Switch codes close the current channel even when there is nowhere to go,
                        // so a later send will reconnect.
                        return response;
                    }
                } else if (!lastTryFlag && suggestReconnectServerInResponse(response)) {
                    // A failed handshake throws ClientException into the catch below. It uses up
                    // the try there and leaves the address unchanged.
                    connectBroker(addressWrapper, clientInstance, timeout);
                    continue;
                } else if (!lastTryFlag && suggestRetryInResponse(response)) {
                    if (shouldSlowDownRequestRate(response)) {
                        // An InterruptedException from sleep is caught below and ends the
                        // retries.
                        Thread.sleep(remoteCallRetryWaitTime);
                    }
                    // Retries the same unit on the same address. Only the rate-limit codes wait
                    // before it.
                    continue;
                }
                // Reached for the last try of a retryable code, or for any code with no handling.
                // The failure response is returned to the caller.
                return response;

            } catch (Exception e) {
                exception = e;
                warnMessage = String
                    .format("get exception when sync request to address:[%s], request:[%s], exception:[%s]",
                        addressWrapper.getAddress(), request, e);
                logger.warn("get exception when sync request to address:{}, request:{}, try number:{}",
                    addressWrapper.getAddress(), request, i);
                logger.warn("exception:", e);
                if (e instanceof InterruptedException) {
                    // The caller is being cancelled: keep its interrupt and make no further attempt.
                    Thread.currentThread().interrupt();
                    break;
                }

                // Manager requests never switch on communication errors. They retry the same
                // address until the budget is spent.
                if (e instanceof CommunicationException 
                    && !isRequest2Manager(request.getRequestCode())) {
                    String alternativeAddress = getAlternativeAddress(clientInstance, addressWrapper.getAddress());
                    if (alternativeAddress != null && !alternativeAddress.equals(addressWrapper.getAddress())
                        && triedAddresses.add(alternativeAddress)) {
                        addressWrapper.setAddress(alternativeAddress);
                        // The same handshake exemption as in the switch-by-response path. If
                        // checkChannel throws here, the exception leaves the catch block and ends
                        // the call.
                        if(!isRequest2Manager(request.getRequestCode()) && request.getRequestCode() != RequestCode.CONNECT_BROKER) {
                            checkChannel(addressWrapper, clientInstance, timeout);
                        }
                        // Gives the alternative address a fresh budget, the same as a
                        // response-driven switch.
                        i = 0;
                    }
                }
            }
        }
        // The last recorded exception decides the error code. A timeout gives
        // COMMUNICATION_TIMEOUT, and any other communication error gives COMMUNICATION_OTHER.
        if (exception != null && exception instanceof CommunicationException) {
            throw new ClientException(warnMessage,
                exception instanceof CommunicationTimeoutException ?
                    ClientExceptionCode.COMMUNICATION_TIMEOUT.getCode() :
                    ClientExceptionCode.COMMUNICATION_OTHER.getCode());
        }
        throw new ClientException(warnMessage);
    }

    /**
     * registerRequestCode2Processor
     *
     * @param requestCodeExecutorServiceMap requestCodeExecutorServiceMap
     * @param processor                     processor
     */
    public void registerRequestCode2Processor(Map<Short, ExecutorService> requestCodeExecutorServiceMap,
        CommunicationRequestHandler processor) {
        // A null or empty map, or a null processor, registers nothing and reports nothing.
        if (requestCodeExecutorServiceMap == null || requestCodeExecutorServiceMap.isEmpty()) {
            return;
        }
        if (processor == null) {
            return;
        }

        for (Map.Entry<Short, ExecutorService> entry : requestCodeExecutorServiceMap.entrySet()) {
            // Registers each code on the current client with its mapped executor, which may be
            // null. A client rebuilt after shutdown gets only the PUSH_MESSAGE registration made
            // in checkCommunicationClientStatus.
            communicationClient.registerHandler(entry.getKey(), processor, entry.getValue());
        }
    }

    /**
     * isConnectionActive
     *
     * @param address address
     * @return boolean
     */
    public boolean isConnectionActive(String address) {
        // An address that StringUtils.isEmpty flags gives false without asking the client.
        if (StringUtils.isEmpty(address)) {
            return false;
        }
        return communicationClient.isRemoteAddressConnected(address);
    }

    /**
     * These codes mark requests for the manager rather than a broker. For them, sync skips
     * handshakes and stops the channel heartbeat afterwards. Route refresh after the last try and
     * address switching on communication errors are also turned off.
     */
    private boolean isRequest2Manager(short requestCode) {
        switch (requestCode) {
            case 205:
            case RequestCode.GET_TOPIC_ROUTE_INFO_V2:
            case RequestCode.GET_TRACE_TOPIC_ROUTE_INFO:
            case RequestCode.UNREGISTER_CLIENT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Switching is suggested at any try for these four codes, not only on the last one.
     */
    private boolean suggestSwitchBrokerInResponse(Response response) {
        if (response.getResponseCode() == ResponseCode.BROKER_SERVICE_UNAVAILABLE
            || response.getResponseCode() == ResponseCode.BROKER_NOT_RUNNING
            || response.getResponseCode() == ResponseCode.QUEUE_NOT_EXIST
            || response.getResponseCode() == ResponseCode.QUEUE_PERMISSION_DENIED) {
            return true;
        }
        return false;
    }

    /**
     * True only on the last try of a broker request that failed with SYNC_TIMEOUT or FAILED. For
     * example, with maxTryTimes 3, FAILED on try 1 is retried, while FAILED on try 3 asks for a
     * switch.
     */
    private boolean shouldRefreshRouteAfterLastTry(Request request, Response response, boolean isLastTry) {
        if (isRequest2Manager(request.getRequestCode()) || !isLastTry) {
            return false;
        }

        if (response.getResponseCode() == ResponseCode.SYNC_TIMEOUT
            || response.getResponseCode() == ResponseCode.FAILED) {
            return true;
        }
        return false;
    }

    /**
     * Retryable codes. Callers check this only when the try is not the last and no switch or
     * reconnect applies.
     */
    private boolean suggestRetryInResponse(Response response) {
        if (response.getResponseCode() == ResponseCode.SYNC_TIMEOUT
            || response.getResponseCode() == ResponseCode.FAILED
            || response.getResponseCode() == ResponseCode.THROUGHPUT_UP_TO_LIMIT
            || response.getResponseCode() == ResponseCode.ABNORMAL_ACCESS_RATE
            || response.getResponseCode() == ResponseCode.SEND_MESSAGE_TOO_FAST) {
            return true;
        }
        return false;
    }

    /**
     * The subset of retryable codes that waits remoteCallRetryWaitTime before the next attempt.
     * SYNC_TIMEOUT and FAILED retry with no wait.
     */
    private boolean shouldSlowDownRequestRate(Response response) {
        if (response.getResponseCode() == ResponseCode.THROUGHPUT_UP_TO_LIMIT
            || response.getResponseCode() == ResponseCode.ABNORMAL_ACCESS_RATE
            || response.getResponseCode() == ResponseCode.SEND_MESSAGE_TOO_FAST) {
            return true;
        }
        return false;
    }

    /**
     * This code makes both send paths handshake again on the same address and retry, if tries
     * remain.
     */
    private boolean suggestReconnectServerInResponse(Response response) {
        if (response.getResponseCode() == ResponseCode.CONNECT_BROKER_FIRST) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a null client or address. Otherwise it returns whatever the queue selector
     * gives, which may be the same address or null, and callers check for both.
     */
    private String getAlternativeAddress(ClientInstance clientInstance, String address) {
        if (clientInstance == null || address == null) {
            return null;
        }
        String alternativeAddress = clientInstance.getQueueSelector().getAlternativeAddress(address);
        logger.info("got alternative address:{} for address:{}", alternativeAddress, address);
        // The current address is dropped from this access key's handshake set only when a
        // different alternative exists. This holds even if the caller then skips it as already
        // tried.
        if (alternativeAddress != null && !alternativeAddress.equals(address)
            // the connection will be closed, and we should re-connect later
            && akConnectedBrokersMap.get(clientInstance.getAccessKey()) != null) {
            akConnectedBrokersMap.get(clientInstance.getAccessKey()).remove(address);
            logger.info("address:{} is removed from akConnectedBrokersMap of ak:{}", address, clientInstance.getAccessKey());
        }
        return alternativeAddress;
    }

    // wrapper of address
    private static class AddressWrapper {
        /**
         * Changed in place by address switches, so the method holding the wrapper sees the last
         * address used.
         */
        String address;                     //address

        public AddressWrapper(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * Does nothing if no channel or underlying channel exists. Otherwise the heartbeat service is
     * stopped before the channel is closed.
     */
    private void closeChannel(AddressWrapper addressWrapper) {
        ChannelWrapper channelWrapper = communicationClient.getChannelWrapperByAddress(addressWrapper.getAddress());
        if (channelWrapper != null && channelWrapper.getChannel() != null) {
            channelWrapper.shutdownHeartbeatService();
            channelWrapper.getChannel().close();
            logger.info("channel to remote address:{} is closed", addressWrapper.getAddress());
        }
    }

    /**
     * shutdown
     */
    public void shutdown() {
        // Each shutdown undoes one addReference. For example, after two addReference calls the
        // first shutdown only logs a count of 1, and the second reaches 0 and shuts the client
        // down.
        int currentClientCount = clientCount.decrementAndGet();
        if (currentClientCount == 0) {
            logger.info("remote ApiWrapper shutdown.");
            // Uses the same class lock as checkCommunicationClientStatus, so a rebuild cannot
            // interleave with setting the flag and shutting down.
            synchronized (RemotingApiWrapper.class) {
                isCommunicationClientShutDown.set(true);
                // Shutdown communicationClient
                communicationClient.shutdown();
            }
        } else {
            logger.info("clientCount decrease to: {}", currentClientCount);
        }
    }

    /**
     * getChannelWrapperByAddress
     * @param address address
     * @return channelWrapper
     */
    public ChannelWrapper getChannelWrapperByAddress(String address) {
        // Reads from the client current at call time, which may be one rebuilt after shutdown.
        return communicationClient.getChannelWrapperByAddress(address);
    }
}
