/*
 * Checks the MQTT wire classes by serializing packets and reading them back through
 * MqttInputStream. Header bytes are compared with the standard MQTT bit layout, and decoded fields
 * with the values put in. Hand-built byte arrays cover decoding paths the serializers never
 * produce, such as a CONNACK without a mid and malformed headers. The last test checks which
 * ExceptionHelper inputs produce a security exception.
 */
package com.tencent.android.tpush.im.protocol.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.android.tpush.im.protocol.ExceptionHelper;
import com.tencent.android.tpush.im.protocol.MqttException;
import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.MqttSecurityException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

public class WireProtocolTest {

    /**
     * Decodes exactly one packet from the bytes; a packet shorter than its declared length ends in
     * EOFException.
     */
    private static MqttWireMessage read(byte[] packet) throws Exception {
        return new MqttInputStream(new ByteArrayInputStream(packet)).readMqttWireMessage();
    }

    private static byte connectFlags(MqttConnect connect) throws Exception {
        // The protocol name takes two length bytes plus four letters. The flags therefore sit at
        // index 9 only while the remaining length fits in one byte, which holds for these small
        // packets.
        return connect.serialize()[9]; // header, length, "MQTT" (6 bytes), version, flags
    }

    @Test
    public void connectCarriesFlagBitsAndAppId() throws Exception {
        MqttConnect connect = new MqttConnect(7, true, 120, null, null, null, null, "1.0", "device", "10.0.0.2", "{}");
        // Only clean session is set, bit 0x02, with no will, user or password bits.
        assertEquals(0x02, connectFlags(connect));
        MqttConnect back = (MqttConnect) read(connect.serialize());
        assertEquals(7, back.appId);
        assertEquals("device", back.mId);
        assertEquals("10.0.0.2", back.clientIp);
        assertEquals("{}", back.configInfo);

        MqttMessage will = new MqttMessage(new byte[] {1}, 1, true);
        // 0x2E is clean session 0x02 plus will 0x04, will QoS 1 shifted to 0x08, and will retain
        // 0x20.
        assertEquals(0x2E, connectFlags(new MqttConnect(7, true, 120, null, null, will, "w", "1", "m", "ip", "c")));
        // 0xC0 is user name 0x80 plus password 0x40; clean session false leaves bit 0x02 clear.
        assertEquals((byte) 0xC0, connectFlags(new MqttConnect(7, false, 120, "u", "p".toCharArray(), null, null, "1", "m", "ip", "c")));
    }

    @Test
    public void connectWithWillAndCredentialsDecodesItsOwnFields() throws Exception {
        MqttMessage will = new MqttMessage(new byte[] {1, 2}, 1, true);
        MqttConnect back = (MqttConnect) read(new MqttConnect(7, true, 120, "u", "p".toCharArray(), will, "w", "1.0", "m", "ip", "c").serialize());
        assertEquals(7, back.appId);
        assertEquals("1.0", back.sdkVersion);
        assertEquals("m", back.mId);
        assertEquals("ip", back.clientIp);
        assertEquals("c", back.configInfo);
        assertArrayEquals(new byte[] {1, 2}, back.willMessage.getPayload());
    }

    @Test
    public void connackReadsMidOnlyWithFlagBit0() throws Exception {
        // Header 0x21 is CONNACK with the low flag bit set. After the two body bytes, the reader
        // therefore also takes a length-prefixed mid: length 1, then 'x'.
        MqttConnack withMid = (MqttConnack) read(new byte[] {0x21, 5, 0, 0, 0, 1, 'x'});
        assertEquals(0, withMid.getReturnCode());
        assertEquals("x", withMid.mid);
        // With the flag bit clear only the two body bytes are read, the second being return code
        // 2.
        MqttConnack withoutMid = (MqttConnack) read(new byte[] {0x20, 2, 0, 2});
        assertEquals(2, withoutMid.getReturnCode());
        assertNull(withoutMid.mid);
    }

    @Test
    public void publishAndItsAcknowledgementsRoundTrip() throws Exception {
        MqttPublish publish = new MqttPublish("topic", new MqttMessage("data".getBytes("UTF-8"), 1, true), 9);
        publish.setMessageId(42);
        // 0x33 is PUBLISH (3 in the top nibble), plus QoS 1 at bit 1 giving 0x02, plus retain
        // 0x01.
        assertEquals(0x33, publish.serialize()[0]);
        MqttPublish back = (MqttPublish) read(publish.serialize());
        assertEquals("topic", back.getTopicName());
        assertEquals(42, back.getMessageId());
        assertEquals(9, back.appId);
        assertEquals(1, back.getMessage().getQos());
        assertTrue(back.getMessage().isRetained());
        assertArrayEquals("data".getBytes("UTF-8"), back.getMessage().getPayload());

        // Building the ack from the received publish copies its id, appId and topic; the topic
        // shows up as useId.
        MqttPubAck ack = (MqttPubAck) read(new MqttPubAck(back).serialize());
        assertEquals(42, ack.getMessageId());
        assertEquals(9, ack.appId);
        assertEquals("topic", ack.useId);
        assertEquals(0, ack.returnCode);
        // An ack built directly decodes back to the appId, useId, return code and msgAckid it was
        // given.
        MqttPubAck zeroId = (MqttPubAck) read(new MqttPubAck("topic", 0, 9, 5, 0, (byte) 2).serialize());
        assertEquals(9, zeroId.appId);
        assertEquals("topic", zeroId.useId);
        assertEquals(2, zeroId.returnCode);
        assertEquals(5, zeroId.msgAckid);

        MqttPubRec rec = (MqttPubRec) read(new MqttPubRec(back).serialize());
        assertEquals(42, rec.getMessageId());
        byte[] rel = new MqttPubRel(rec).serialize();
        // 0x62 is PUBREL with flag bits 0x02, the fixed flags MQTT requires for that type.
        assertEquals(0x62, rel[0]);
        assertEquals(42, read(rel).getMessageId());
        assertEquals(42, read(new MqttPubComp(42).serialize()).getMessageId());
    }

    @Test
    public void pingReqFlagsTellWhetherAnAppIdFollows() throws Exception {
        byte[] withAppId = new MqttPingReq(7).serialize();
        // 0xC3 is PINGREQ (12 in the top nibble) with the two low flag bits set, which tells the
        // reader an appId follows.
        assertEquals((byte) 0xC3, withAppId[0]);
        assertEquals(7, read(withAppId).appId);
        byte[] without = new MqttPingReq().serialize();
        // Without an appId the packet is just the header and a zero remaining length, and it reads
        // back as appId 0.
        assertArrayEquals(new byte[] {(byte) 0xC0, 0}, without);
        assertEquals(0, read(without).appId);
        assertTrue(read(new MqttPingResp().serialize()) instanceof MqttPingResp);
    }

    @Test
    public void expandCarriesAReturnCodeOnlyForEvenCommands() throws Exception {
        // A command request round-trips its command, id and payload. The constructor below also
        // takes a return code, which reads back with the acknowledgement command.
        MqttExpand request = new MqttExpand("p", 3, MqttExpand.CMD_REGISTER);
        request.setMessageId(5);
        MqttExpand back = (MqttExpand) read(request.serialize());
        assertEquals(MqttExpand.CMD_REGISTER, back.command);
        assertEquals(5, back.getMessageId());
        assertEquals("p", back.payload);

        MqttExpand ack = new MqttExpand("p", 3, MqttExpand.CMD_REGISTER_ACK, (byte) 4);
        back = (MqttExpand) read(ack.serialize());
        assertEquals(4, back.returnCode);
        assertEquals("p", back.payload);
    }

    @Test
    public void malformedPacketsAreRejected() throws Exception {
        // Each row breaks the fixed header a different way: reserved type 0, a remaining length
        // whose fifth byte goes past the four-byte limit, and type 8.
        byte[][] malformed = {
                {0x00, 0x00},                                       // type 0
                {0x30, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01}, // length over 268435455
                {(byte) 0x80, 0x00},                                // a type no class reads
        };
        for (byte[] packet : malformed) {
            try {
                read(packet);
                fail();
            } catch (MqttException e) {
                // All three fail with the same reason code, the one that ExceptionHelper turns
                // into a plain MqttException below.
                assertEquals(32108, e.getReasonCode());
            }
        }
        try {
            // A well-formed header claiming 8 body bytes with only 2 present fails with
            // EOFException from the stream, not an MqttException.
            read(new byte[] {0x70, 8, 0, 0});
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void exceptionHelperPicksSecurityExceptions() {
        // Reason codes 4 and 5 map to the security subclass; 32108 does not.
        assertTrue(ExceptionHelper.createMqttException(4) instanceof MqttSecurityException);
        assertTrue(ExceptionHelper.createMqttException(5) instanceof MqttSecurityException);
        MqttException plain = ExceptionHelper.createMqttException(32108);
        assertSame(MqttException.class, plain.getClass());
        assertEquals(32108, plain.getReasonCode());
        assertTrue(ExceptionHelper.createMqttException(new GeneralSecurityException()) instanceof MqttSecurityException);
        // NoSuchAlgorithmException is itself a GeneralSecurityException, yet it yields a plain
        // MqttException, so not every subclass of GeneralSecurityException is treated alike.
        assertSame(MqttException.class, ExceptionHelper.createMqttException(new NoSuchAlgorithmException()).getClass());
    }
}
