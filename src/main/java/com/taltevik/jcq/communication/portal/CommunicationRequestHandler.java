/*
 * Processes one request received on a channel and returns the response unit; rejectRequest lets
 * the handler report that it refuses new work.
 */
package com.taltevik.jcq.communication.portal;

import com.taltevik.jcq.communication.core.ChannelWrapper;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;

public interface CommunicationRequestHandler {

    ICommunicationUnit processRequest(final ChannelWrapper channelWrapper, final ICommunicationUnit request) throws Exception;

    boolean rejectRequest();

}
