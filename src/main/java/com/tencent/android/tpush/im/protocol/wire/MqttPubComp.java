/*
 * Represents a type-7 completion packet that identifies a message only by its id: the byte-array
 * constructor reads that id as an eight-byte long, and outgoing instances take it from a number or
 * from an MqttPublish.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MqttPubComp extends MqttAck {
	private static final long serialVersionUID = 7594554121361580294L;
	/**
     * @param info
     * @param data
     * @throws IOException 
     */
    public MqttPubComp(byte info, byte[] data) throws IOException {
        super((byte) 7);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        
        msgId = dis.readLong();
        
        dis.close();
    }
    
    public MqttPubComp(long msgId) {
    	super((byte) 7);
    	this.msgId = msgId;
    }
    
    public MqttPubComp(MqttPublish publish) {
    	super((byte) 7);
    	this.msgId = publish.getMessageId();
    }

	/**
     * Returns the variable header bytes of the MQTT PUBCOMP
     * @throws MqttException
     */
	protected byte[] getVariableHeader() throws MqttException {
		// Encoding is left to encodeMessageId, so the width it writes must match the readLong in
		// the decoding constructor.
		return encodeMessageId();
	}

}
