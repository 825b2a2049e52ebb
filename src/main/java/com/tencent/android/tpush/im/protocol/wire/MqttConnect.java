/*
 * Encodes and decodes a type-1 CONNECT packet that adds an int appId to the usual variable header
 * and four strings after the usual will and credential blocks. Encoding is split between
 * getVariableHeader, which writes the protocol name, version 4, the flag byte, keep-alive and
 * appId, and getPayload, whose optional blocks must follow those same flags. The decoding
 * constructor reads the fields in that same order, so a change to one side has to be mirrored in
 * the other. Fields come either from the decoding constructor or from the full-argument
 * constructor.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;
import com.tencent.android.tpush.im.protocol.MqttMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An on-the-wire representation of a CONNECT.
 */
public class MqttConnect extends MqttWireMessage {
	private static final long serialVersionUID = -1425519758502383287L;
	
	public static String KEY = "Con";

	private int keepAliveInterval;
	private boolean cleanSession;
	private String usrName;
	private char[] password;
	public MqttMessage willMessage;
	private String willDestination;
	public String sdkVersion;
	public String mId;
	public String clientIp;
	public String configInfo;

	/**
	 * Decodes a CONNECT; read errors leave the remaining fields unset.
	 */
	public MqttConnect(byte info, byte rawData[]) {
		super((byte) 1);

		ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		CountingInputStream cis = new CountingInputStream(bais);
		DataInputStream dis = new DataInputStream(cis);
		// The connect flags tell which of the will and credential blocks come before the four
		// strings.
		try { 
			this.decodeUTF8(dis);/* protocol_name */ 

			dis.readByte(); /* protocol_version */

			byte connectFlags = dis.readByte(); /* connect_flags */

			// Read as unsigned, so it ranges from 0 to 65535; the encoder's writeShort keeps only
			// the low 16 bits.
			this.keepAliveInterval = dis.readUnsignedShort();
			appId = dis.readInt();
			if ((connectFlags & (1 << 2)) != 0) {
				willDestination = this.decodeUTF8(dis);
				// The will payload has a two-byte length prefix, matching writeShort in
				// getPayload, so the length field holds at most 65535.
				byte[] willPayload = new byte[dis.readUnsignedShort()];
				dis.readFully(willPayload);
				// QoS comes from bits 3-4 and retained from bit 5; for flags 0x2C that gives QoS
				// 1, retained.
				willMessage = new MqttMessage(willPayload, (connectFlags >> 3) & 0x03, (connectFlags & (1 << 5)) != 0);
			}
			if ((connectFlags & (1 << 7)) != 0) {
				usrName = this.decodeUTF8(dis);
				// A password is only read inside the username block, just as the encoder sets bit
				// 6 only when a username is present.
				if ((connectFlags & (1 << 6)) != 0)
					password = this.decodeUTF8(dis).toCharArray();
			}
			
			// These four strings are always present, after any optional blocks.
			sdkVersion = this.decodeUTF8(dis);
			mId = this.decodeUTF8(dis);
			clientIp = this.decodeUTF8(dis);
			configInfo = this.decodeUTF8(dis);
		} catch (Exception e) {
			
		} finally {
			try {
				dis.close();
			} catch (IOException e1) {

			}
		}
	}

	/**
	 * Constructor for an on the wire MQTT CONNECT
	 */
	public MqttConnect(int appId, boolean cleanSession, int keepAliveInterval, String userName, char[] password,
		               MqttMessage willMessage, String willDestination, String sdkVersion, String mId, String clientIp,
					   String configInfo) {
		super((byte) 1);
		this.appId = appId;
		this.cleanSession = cleanSession;
		this.keepAliveInterval = keepAliveInterval;
		this.usrName = userName;
		this.password = password;
		this.willMessage = willMessage;
		this.willDestination = willDestination;
		this.sdkVersion = sdkVersion;
		this.mId = mId;
		this.clientIp = clientIp;
		this.configInfo = configInfo;
	}

	public String getKey() {
		return KEY;
	}
	
	 /**
     * Returns the flags of the fixed header.
     */
    protected byte getMessageInfo() {
        return (byte) 0;
    }

    /**
     * Returns the payload bytes of the MQTT CONNECT packet
     * @throws MqttException
     */
    public byte[] getPayload() throws MqttException {
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	    DataOutputStream dos = new DataOutputStream(baos);
            
    	    // Block order must match the flag bits from getVariableHeader: will first, then
    	    // username and password, then the four fixed strings.
    	    if(this.willMessage != null) {
            	encodeUTF8(dos, this.willDestination);
            	dos.writeShort(willMessage.getPayload().length);
            	dos.write(willMessage.getPayload());
            }
            if(this.usrName != null){
            	encodeUTF8(dos, this.usrName);
            	if (this.password != null) { 
            		// Skipped when usrName is null even if a password is set, which matches the
            		// flag byte.
            		encodeUTF8(dos, new String(this.password)); 
            	}
            }
            encodeUTF8(dos, this.sdkVersion);
            encodeUTF8(dos, this.mId);
            encodeUTF8(dos, this.clientIp);
            encodeUTF8(dos, this.configInfo);
            dos.flush();
            return baos.toByteArray();
        } catch (IOException ioe) {
            throw new MqttException(ioe);
        }
    }

    /**
     * Returns the variable header bytes of the MQTT ConnectMessage
     * @throws MqttException
     */
	protected byte[] getVariableHeader() throws MqttException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
		try {
			encodeUTF8(dos, "MQTT");            // Protocol name
			dos.write(0x04);                       // Version number
		
			// Example: clean session, a retained QoS 1 will, a username and a password give
			// 0x02|0x04|0x08|0x20|0x80|0x40 = 0xEE.
			byte connectFlags = 0;
			if(cleanSession)
				connectFlags |=(1<<1);
			if(willMessage!=null){
				connectFlags |= (1<<2);
				connectFlags |= (this.willMessage.getQos() << 3);
				if (this.willMessage.isRetained())
					connectFlags |= 1 << 5;
			}
			if (this.usrName != null) { 
				connectFlags |= 1 << 7;
				
				if(this.password!=null) 
					connectFlags |= 1 << 6; 
			}  
	         
	        dos.write(connectFlags);
	        dos.writeShort(this.keepAliveInterval);
	        // The appId follows keep-alive as four bytes, and the decoding constructor reads it
	        // right after the keep-alive.
	        dos.writeInt(this.appId);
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

	/**
	 * Returns whether or not this message needs to include a message ID.
	 */
	public boolean isMessageIdRequired() {
		return false;
	}
	
	public boolean isCleanSession() {
		return cleanSession;
	}

}
