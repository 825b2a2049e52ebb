package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * An on-the-wire representation of an MQTT CONNACK.
 */
public class MqttConnack extends MqttAck {
	private static final long serialVersionUID = 4594321118972168245L;
    public String mid;

	/**
     * Constructor for an on the wire MQTT CONNACK
     * @param info the "flags" byte in the CONNACK header
     * @param data the raw bytes forming the variable header and payload
     * @throws Exception if there is a problem reading the CONNACK 
     */
    public MqttConnack(byte info, byte[] data) throws Exception {
    	// Type 2 is the CONNACK packet type in the fixed header.
    	super((byte) 2);
    	ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        // The first byte is skipped. Only the second byte holds the return code, read unsigned so
        // it lies in 0..255.
        dis.readByte(); // reserved
        returnCode = dis.readUnsignedByte() & 0xFF;
        // Bit 0 of the flags byte means a UTF-8 mid follows. Otherwise mid stays null.
        if((info & 0x01) == 0x01)
            mid = decodeUTF8(dis);

        dis.close();
    }

    public String getKey() {
        return "Con";
    }
    
	protected byte[] getVariableHeader() throws MqttException {
		return new byte[0];
	}

	/**
	 * Returns whether or not this message needs to include a message ID.
	 */
	public boolean isMessageIdRequired() {
		return false;
	}

	/**
	 * @return Returns the return code of the CONNACK message
	 */
	public int getReturnCode() {
		return returnCode;
	}
}
