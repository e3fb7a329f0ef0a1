/*
 * Writes each outgoing communication unit as a frame that DefaultDecoder can split: a 4-byte body
 * length, then the encoded header, then the body. The body comes from the unit's ByteBuffer list
 * when that is set, and otherwise from its byte array. A missing array is sent as length 0 with no
 * body. Encode errors are logged together with the unit and swallowed, and the channel is closed
 * only if the config flag is set.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.utils.CommunicationUtils;
import com.taltevik.jcq.communication.protocol.CommunicationUnit;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEncoder extends MessageToByteEncoder<CommunicationUnit> {

    private final Logger logger = LoggerFactory.getLogger(CommunicationSystemConfig.JCQ_COMMUNICATION);

    @Override
    protected void encode(ChannelHandlerContext ctx, CommunicationUnit communicationUnit, ByteBuf byteBuf) throws Exception {

        try {
            byte[] headerData = communicationUnit.encodeHeader2ByteArray();
            if (communicationUnit.getDataByteBuffer() != null) {
                //body is byteBuffer
                int dataLen = 0;
                // The prefix counts only body bytes, because the decoder's fixed adjustment of 8
                // covers the header. Example: buffers with 10 and 6 bytes remaining give a prefix
                // of 16.
                for (ByteBuffer byteBuffer : communicationUnit.getDataByteBuffer()) {
                    dataLen += byteBuffer.remaining();
                }

                byteBuf.writeInt(dataLen);
                byteBuf.writeBytes(headerData);
                // Writing advances each source buffer's position to its limit, so afterwards the
                // unit's buffers have nothing remaining.
                for (ByteBuffer byteBuffer : communicationUnit.getDataByteBuffer()) {
                    byteBuf.writeBytes(byteBuffer);
                }
            }
            else {
                byteBuf.writeInt(communicationUnit.getData() == null ? 0 : communicationUnit.getData().length);
                byteBuf.writeBytes(headerData);
                if (communicationUnit.getData() != null) {
                    byteBuf.writeBytes(communicationUnit.getData());
                }
            }
        }
        catch (Exception e) {
            logger.error("Encode exception {} got when processing message from remote address {}.", e.toString(), CommunicationUtils.parseChannelRemoteAddr(ctx.channel()));
            if (communicationUnit != null) {
                logger.error(communicationUnit.toString());
            }

            if (CommunicationSystemConfig.closeChannelIfEncodeError) {
                closeChannel(ctx.channel(), null);
            }
        }

    }

    private void closeChannel(Channel channel, ChannelFutureListener channelFutureListener) {
        if (channelFutureListener != null) {
            channel.close().addListener(channelFutureListener);
        }
        else {
            channel.close();
        }
    }


}
