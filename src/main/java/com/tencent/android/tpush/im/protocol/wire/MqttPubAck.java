/*
 * Encodes and decodes a type-4 acknowledgement whose variable header holds, in order, an ack type
 * byte, an eight-byte message id, a four-byte appId, a UTF-8 string, a return code byte, an
 * eight-byte ack id and an eight-byte time. The byte-array constructor reads that layout and
 * getVariableHeader writes it, so the two must change together. Outgoing acks are built either
 * from an MqttPublish, copying its id, topic name, appId and type, or from explicit values.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MqttPubAck extends MqttAck {
	private static final long serialVersionUID = -238753422209176001L;
	public long msgAckid;
    public long msgTime;
    public String useId;
    public int ackType;
    
    /**
     * @param info
     * @param data
     * @throws Exception 
     */
    public MqttPubAck(byte info, byte[] data) throws Exception {
        super((byte) 4);
        msgAckid = 0l;
        msgTime = 0l;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CountingInputStream cis = new CountingInputStream(bais);
        DataInputStream dis = new DataInputStream(cis);
        try {
            ackType = dis.readByte();
            msgId = dis.readLong();
            appId = dis.readInt();
            useId = decodeUTF8(dis);
            returnCode = (byte) (dis.readByte() & 0xFF);
            msgAckid = dis.readLong();
            msgTime = dis.readLong();
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception e1) {	
            }
        }
    }
    
    public MqttPubAck(MqttPublish publish) {
    	// Sets the ack id to 0 and, through the next constructor, the return code to 0.
    	this(publish, 0l);
    }
    
    public MqttPubAck(MqttPublish publish, long ackid) {
    	this(publish, ackid, (byte) 0);
    }
    
    public MqttPubAck(MqttPublish publish, long ackid, byte rc) {
    	super((byte) 4);
    	this.msgAckid = ackid;
    	this.msgId = publish.getMessageId();
    	this.useId = publish.getTopicName();
    	this.appId = publish.appId;
    	this.returnCode = rc;
    	this.ackType = publish.type;
    }
    
    public MqttPubAck(String topicname, long ackid, int appId, long utime, int ackType, byte rc) { 
		super((byte) 4);
		this.ackType = ackType;
		this.msgAckid = utime;
		this.msgId = ackid;
		this.useId = topicname;
		this.appId = appId;
		this.returnCode = rc;
    }

	/**
     * Returns the flags of the fixed header.
     */
    protected byte getMessageInfo() {
        // Flag bit 0 is set whenever msgAckid is zero or more, so acks built with the default id
        // of 0 carry flag 1.
        return (byte) ((msgAckid >= 0) ? 1 : 0);
    }
    
    /**
     * Returns a human readable string representation of this message
     */
    public final String toString() {
    	return super.toString() + 
    	" msgAckid = " + msgAckid + " utime = " + msgTime + " ackType = " + ackType;
    }

     
    /** 
     * Returns the variable header bytes of the MQTT PUBACK
     * @throws MqttException
     */
	protected byte[] getVariableHeader() throws MqttException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(ackType);
			dos.writeLong(msgId);
			dos.writeInt(appId);
			encodeUTF8(dos, useId);
		    dos.writeByte(returnCode);
            dos.writeLong(msgAckid);
            // The time field is taken from the clock at encoding; msgTime is only filled in when
            // decoding.
            dos.writeLong(System.currentTimeMillis());
            dos.flush();
            return baos.toByteArray();
		} catch (IOException ioe) {
            throw new MqttException(ioe);
        } finally {
        	try {
				dos.close();
			} catch (IOException ex) {	
			}
        }
	}
	
}
