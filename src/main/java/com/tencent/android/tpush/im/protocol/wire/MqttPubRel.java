package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MqttPubRel extends MqttPersistableWireMessage {
	private static final long serialVersionUID = -3239179346405553503L;
	/**
     * @param info
     * @param data
     * @throws IOException 
     */
    public MqttPubRel(byte info, byte[] data) throws IOException {
        super((byte) 6);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        
        // Only an 8-byte message id is read. Any bytes after it are ignored.
        msgId = dis.readLong();
        
        dis.close();
    }

    /**
     * Reuses the PUBREC's message id so the two packets can be matched.
     */
    public MqttPubRel(MqttPubRec pubrec) {
    	super((byte) 6);
    	this.setMessageId(pubrec.getMessageId());
    }
    
	/**
     * Returns the flags of the fixed header.
     */
    protected byte getMessageInfo() {
        // The flags are always 0x02, plus 0x08 when duplicate. A duplicate gives 0x0A.
        return (byte) (2 | (this.duplicate ? 8 : 0));
    }

	/**
     * Returns the variable header bytes of the MQTT PUBREL
     * @throws MqttException
     */
	protected byte[] getVariableHeader() throws MqttException {
		return this.encodeMessageId();
	}

}
