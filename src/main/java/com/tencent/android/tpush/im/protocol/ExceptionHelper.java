/*
 * Builds MqttException instances, choosing MqttSecurityException for reason codes 4 and 5 or for a
 * cause whose exact class is GeneralSecurityException, and tests whether a class can be loaded by
 * name.
 */
package com.tencent.android.tpush.im.protocol;

public class ExceptionHelper {
   
    public static MqttException createMqttException(int reasonCode) {
        switch (reasonCode) {
            case 4:
            case 5:
                return new MqttSecurityException(reasonCode);
            default:
                return new MqttException(reasonCode);
        }
    }

    public static MqttException createMqttException(Throwable cause) {
        // Compares class names, so a subclass of GeneralSecurityException gets a plain
        // MqttException.
        if(cause.getClass().getName().equals("java.security.GeneralSecurityException")) {
            return new MqttSecurityException(cause);
        } else {
            return new MqttException(cause);
        }
    }
   
    public static boolean isClassAvailable(String clazzName) {
    	boolean available;
    	try {
    		Class.forName(clazzName);
    		available = true;
    	} catch (ClassNotFoundException e) {
    		available = false;
    	}
    	return available;
    }
}
