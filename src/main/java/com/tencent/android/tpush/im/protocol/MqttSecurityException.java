package com.tencent.android.tpush.im.protocol;

/**
 * A subtype callers can catch on its own. ExceptionHelper creates it for reason codes 4 and 5 and
 * for causes whose exact type is GeneralSecurityException.
 */
public class MqttSecurityException extends MqttException {
	private static final long serialVersionUID = 300L;

    /**
     * Constructs a new <code>MqttSecurityException</code> with the specified
     * <code>reasonCode</code>.
     * 
     * @param reasonCode
     *            The reason code for the exception
     */
    public MqttSecurityException(int reasonCode) {
    	super(reasonCode);
    }
    
    /**
     * Constructs a new <code>MqttSecurityException</code> with the specified nested
     * <code>Throwable</code> cause.
     * 
     * @param cause
     *            The cause of the exception
     */
    public MqttSecurityException(Throwable cause) {
    	super(cause);
    }

    /**
     * Constructs a new <code>MqttSecurityException</code> with the specified
     * <code>reasonCode</code>.
     * 
     * @param reasonCode
     *            The reason code for the exception
     * @param cause
     *            the cause of the exception
     */
    public MqttSecurityException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }
}
