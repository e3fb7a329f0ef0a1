/*
 * Splits the inbound byte stream into frames and turns each frame into a communication unit, as a
 * Netty inbound decoder. The parent frame decoder reads a 4-byte length at offset 0 and adds 8 to
 * it, so a frame is the length field, an 8-byte header and a body of the stated length. decode
 * hands the whole frame, length field included, to CommunicationUnitUtils, and takes the
 * pooled-buffer path when the constructor flag asks for it. Errors are logged and swallowed, and
 * the channel is closed when the config says so.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.utils.CommunicationUtils;
import com.taltevik.jcq.communication.protocol.CommunicationUnitUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.TooLongFrameException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDecoder extends LengthFieldBasedFrameDecoder {
    private final Logger   logger           = LoggerFactory.getLogger(CommunicationSystemConfig.JCQ_COMMUNICATION);
    /**
     * Copied once when the class is initialized, so every decoder built later uses the same limit.
     */
    private static final int FRAME_MAX_LENGTH =
            CommunicationSystemConfig.frameMaxLength;

    private boolean cuBodyPooledEnable = false;

    public DefaultDecoder() {
        // Example: a length value of 100 gives a 112-byte frame (4 + 100 + 8); frames over
        // FRAME_MAX_LENGTH raise TooLongFrameException.
        super(FRAME_MAX_LENGTH, 0, 4, 8, 0);
        logger.info("FRAME_MAX_LENGTH={}",FRAME_MAX_LENGTH);
    }

    public DefaultDecoder(boolean cuBodyPooledEnable) {
        super(FRAME_MAX_LENGTH, 0, 4, 8, 0);
        logger.info("FRAME_MAX_LENGTH={}", FRAME_MAX_LENGTH);
        this.cuBodyPooledEnable = cuBodyPooledEnable;
    }


    @Override
    public Object decode(final ChannelHandlerContext ctx, final ByteBuf in) throws Exception {
        ByteBuf frame = null;
        try {
            frame = (ByteBuf) super.decode(ctx, in);
            if (null == frame) {
                return null;
            }

            ByteBuffer byteBuffer = frame.nioBuffer();
            if (cuBodyPooledEnable) {
                return CommunicationUnitUtils.decodeRequestToPoolBuffer(byteBuffer);
            }
            return CommunicationUnitUtils.decodeFromByteBuffer(byteBuffer);
        }
        catch (Exception e) {
            if (e instanceof TooLongFrameException) {
               logger.warn("Decode exception {} got when processing message from remote address {}.",e.toString(), CommunicationUtils.parseChannelRemoteAddr(ctx.channel()));
            }
            else {
                logger.error("Decode exception {} got when processing message from remote address {}.",e.toString(), CommunicationUtils.parseChannelRemoteAddr(ctx.channel()));
            }

            if (CommunicationSystemConfig.closeChannelIfDecodeError) {
                closeChannel(ctx.channel(), null);
            }
        }
        finally {
            // The frame is released on every path. nioBuffer may share the frame's memory, so the
            // decode calls must finish reading that view before this runs.
            if (null != frame) {
                frame.release();
            }
        }

        return null;
    }

    public boolean isCuBodyPooledEnable() {
        return cuBodyPooledEnable;
    }

    protected void closeChannel(Channel channel, ChannelFutureListener channelFutureListener) {
        if (channelFutureListener != null) {
            channel.close().addListener(channelFutureListener);
        }
        else {
            channel.close();
        }
    }
}
