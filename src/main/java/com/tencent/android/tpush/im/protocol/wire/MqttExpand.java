/*
 * Builds a type-15 packet that carries a command byte and a UTF-8 string payload, with request
 * commands and their acknowledgements defined below. The payload string is encoded at construction
 * or through setPayload, and getPayload returns those stored bytes. getVariableHeader writes the
 * message id, appId and command, plus a return code for acknowledgements.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MqttExpand  extends MqttWireMessage {

	private static final long serialVersionUID = 2912870661057740276L;
	public byte command;
	protected byte[] encodedPayload = null;
	public String payload = null;
	public byte returnCode;  /* 返回码 */
	
	/**
	 * Each request is odd and its acknowledgement is the next even number, which is how
	 * getVariableHeader decides whether to write a return code.
	 */
	public static final byte CMD_REGISTER           = 1;  /* 注册 */
	public static final byte CMD_REGISTER_ACK      = 2;

	public static final byte CMD_GET_TOPIC           = 3;
	public static final byte CMD_GET_TOPIC_ACK      = 4;

	public static final byte CMD_GET_ALIASLIST      = 5; /* 获取列表 */
	public static final byte CMD_GET_ALIASLIST_ACK = 6;

	public static final byte CMD_PUBLISH            = 7;
	public static final byte CMD_PUBLISH_ACK       = 8;

	public static final byte CMD_GET_STATUS     = 9;
	public static final byte CMD_GET_STATUS_ACK = 10;

	
	/**
	 * Leaves encodedPayload null until setPayload(String) is called.
	 */
	public MqttExpand() {
		super((byte) 15);
	}

	public MqttExpand(String payload, int appId, byte command) throws MqttException {
		// A return code of -1 is stored by default; it is only written for even commands.
		this(payload, appId, command, (byte)-1);
	}
	
	public MqttExpand(String payload, int appId, byte command, byte returnCode) throws MqttException {
		super((byte) 15);
		this.command = command;
		this.payload = payload;
		this.returnCode = returnCode;
		this.appId = appId;			
		setPayload();
	}

	protected byte getMessageInfo() {
		return 0;
	}
	
	public byte[] getPayload() throws MqttException {
		return encodedPayload;		
	}
	
	protected byte[] getVariableHeader() throws MqttException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeLong(getMessageId());
			dos.writeInt(appId); 
			dos.writeByte(command);
			// even commands are acknowledgements and carry a return code
			if(command % 2 == 0){
				dos.writeByte(returnCode);
			}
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

	public boolean isMessageIdRequired() {
		return true;
	}

	public final String toString() {
		return super.toString() + " command = " + command;
	} 
	
	/**
     * 设置payload
     */
	public void setPayload() throws MqttException {
		try {
			// A null payload throws inside the try and the exception is swallowed, leaving
			// encodedPayload unchanged.
			encodedPayload = payload.getBytes("UTF-8");
	    } catch(Exception e){
	
	    }
	}
	
	public void setPayload(String payloader) throws MqttException {
		try {
			encodedPayload = payloader.getBytes("UTF-8");
	    } catch(Exception e){
	
	    }
	}
}
