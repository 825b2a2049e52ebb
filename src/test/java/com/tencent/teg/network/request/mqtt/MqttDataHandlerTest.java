/*
 * Checks two things. First, that MqttDataHandler takes only whole packets out of a StreamBuffer
 * and tags the connect acknowledgement and ping responses. Second, that MqttRequests in a
 * PriorityBlockingQueue come out by priority and then by sequence. The first test writes bytes in
 * chunks through the buffer's output stream and calls read on its input stream after each chunk,
 * so the handler sees partial, whole and trailing packets in turn.
 */
package com.tencent.teg.network.request.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttPingResp;
import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.io.StreamBuffer;
import com.tencent.teg.network.request.Priority;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * How the MQTT handler cuts the socket's bytes into packets, and the order requests are sent in.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttDataHandlerTest {

    @Test
    public void packetsArePickedOutWholeAndTagged() throws Exception {
        MqttExpand ack = new MqttExpand("ok", 7, MqttExpand.CMD_REGISTER_ACK, (byte) 0);
        ack.setMessageId(12);
        byte[] expand = ack.serialize();
        // A four-byte MQTT CONNACK: 0x20 is the CONNACK type byte and 2 its remaining length,
        // split in two below to make it arrive in halves.
        byte[] connack = {0x20, 2, 0, 0};
        StreamBuffer buffer = new StreamBuffer(64, false);
        OutputStream out = buffer.getOutputStream();
        InputStream in = buffer.getInputStream();
        MqttDataHandler handler = new MqttDataHandler();

        // Only five bytes of the expand packet: read must take nothing, return 0, report no
        // success and leave all five bytes in the buffer for the next read.
        out.write(expand, 0, 5);
        assertEquals(0, handler.read(in));
        assertFalse(handler.isSuccess());
        assertEquals(5, buffer.available());
        // The rest of the expand packet and half the CONNACK arrive together; one read yields the
        // expand packet with its message id 12, payload and no tag, and the two CONNACK bytes stay
        // buffered.
        out.write(expand, 5, expand.length - 5);
        out.write(connack, 0, 2);
        handler.read(in);
        assertEquals(12, handler.getResult().getMessageId());
        assertNull(handler.getResult().getTag());
        assertEquals("ok", ((MqttExpand) handler.getResult().result).payload);
        // Completing the CONNACK and adding a ping response lets two reads return them one at a
        // time, tagged TCP_CONN and then TCP_HEARTBEAT, after which the buffer is empty.
        out.write(connack, 2, 2);
        out.write(new MqttPingResp().serialize());
        handler.read(in);
        assertEquals(Constants.TCP_CONN, handler.getResult().getTag());
        handler.read(in);
        assertEquals(Constants.TCP_HEARTBEAT, handler.getResult().getTag());
        assertEquals(0, buffer.available());

        // Two zero bytes must make read throw NParseError.
        out.write(new byte[] {0x00, 0x00});
        try {
            handler.read(in);
            fail();
        } catch (NParseError expected) {
        }
    }

    @Test
    public void higherPriorityGoesFirstThenTheOlderRequest() throws Exception {
        // Requests 0 to 3 get sequences 1 to 4 with priorities LOW, HIGH, NORMAL, HIGH. So take
        // must give the HIGH ones in sequence order (index 1, then 3), then NORMAL (2), then LOW
        // (0).
        Request<?>[] requests = new Request<?>[4];
        Priority[] priorities = {Priority.LOW, Priority.HIGH, Priority.NORMAL, Priority.HIGH};
        PriorityBlockingQueue<Request<?>> queue = new PriorityBlockingQueue<Request<?>>();
        for (int i = 0; i < requests.length; i++) {
            requests[i] = new MqttRequest(new MqttExpand("", 7, MqttExpand.CMD_REGISTER), null, priorities[i], 0, null, null);
            requests[i].setSeq(i + 1);
            queue.add(requests[i]);
        }
        for (int expected : new int[] {1, 3, 2, 0}) {
            assertSame(requests[expected], queue.take());
        }
        // Requests built with the same arguments still get different message ids.
        assertTrue(requests[0].getMessageId() != requests[1].getMessageId());
    }
}
