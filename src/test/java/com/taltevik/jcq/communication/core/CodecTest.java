/*
 * Checks that a CommunicationUnit written through DefaultEncoder and read back through
 * DefaultDecoder keeps its request number, code, client type, communication type and data. It also
 * checks that this holds when the encoded frame reaches the decoder in two separate writes.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.communication.protocol.CommunicationType;
import com.taltevik.jcq.communication.protocol.CommunicationUnit;
import com.taltevik.jcq.communication.protocol.CommunicationUnitUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CodecTest {

    @Test
    public void unitSurvivesEncoderThenDecoderEvenWhenSplit() {
        CommunicationUnit unit = CommunicationUnitUtils.createRequestCommunicationUnit((short) 101, ClientType.JAVA,
                CommunicationType.ASYNC_REQUEST);
        unit.setData(new byte[]{1, 2, 3, 4, 5});
        EmbeddedChannel encoder = new EmbeddedChannel(new DefaultEncoder());
        encoder.writeOutbound(unit);
        ByteBuf frame = encoder.readOutbound();
        // The frame should be 17 bytes: the 5 data bytes plus 4 + 8 bytes that the encoder adds.
        // Splitting it at 6 below leaves 11 bytes for the second write.
        assertEquals(4 + 8 + 5, frame.readableBytes());

        EmbeddedChannel decoder = new EmbeddedChannel(new DefaultDecoder());
        // readRetainedSlice hands over the first 6 bytes with the reference count raised, so
        // frame's memory stays valid after the decoder releases the slice. It also moves frame's
        // reader index past those 6 bytes.
        decoder.writeInbound(frame.readRetainedSlice(6));
        assertNull("half a frame decodes to nothing", decoder.readInbound());
        // frame now holds only the remaining 11 bytes. The decoder is expected to join them with
        // the 6 it already has and emit exactly one unit.
        decoder.writeInbound(frame);
        CommunicationUnit decoded = decoder.readInbound();

        assertEquals(unit.getRequestNumber(), decoded.getRequestNumber());
        assertEquals((short) 101, decoded.getCode());
        assertEquals(ClientType.JAVA, decoded.getClientType());
        assertEquals(CommunicationType.ASYNC_REQUEST, decoded.getCommunicationType());
        assertArrayEquals(unit.getData(), decoded.getData());
    }
}
