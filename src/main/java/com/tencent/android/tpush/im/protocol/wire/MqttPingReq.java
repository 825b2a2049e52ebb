package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An on-the-wire representation of an MQTT PINGREQ.
 */
public class MqttPingReq extends MqttWireMessage {
	private static final long serialVersionUID = -5229621637400325780L;
	public boolean isActive;

	public MqttPingReq() {
		super((byte) 12);
	}
	public MqttPingReq(int appId) {
		this();
		this.appId = appId;
	}
	
    public String getKey() {
        return "Ping";
    }
    
	/**
	 * Returns whether or not this message needs to include a message ID.
	 */
	public boolean isMessageIdRequired() {
		return false;
	}

    /**
     * Bit 1 marks that an appId follows. Bit 0 mirrors isActive, which stays true once set. appId
     * 7 gives 0x03; appId 0 with isActive false gives 0x00.
     */
    protected byte getMessageInfo() {
    	byte info = 0x00;
    	if (appId > 0) {
    		isActive = true;
    		info |= 0x02;
    	}
    	if (isActive)
    		info |= 0x01;
        return info;
    }
    
    /**
     * Returns the variable header bytes of the MQTT PINGREQ
     * @throws MqttException
     */
	protected byte[] getVariableHeader() throws MqttException {
		// With no positive appId there is no variable header, matching flag bit 1 being clear.
		if (appId <= 0) return new byte[0];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    try {
	        dos.writeInt(appId);
	        dos.flush();
	        return baos.toByteArray();
		} catch (Exception e) {
            throw new MqttException(e);
        } finally {
        	try {
				dos.close();
			} catch (IOException ex) {	
			}
        }
		
	}
}
