/*
 * Holds two static lookup tables of user-facing text, one keyed by registration error codes and
 * one by push status codes. Both are filled once in the static block when the class loads.
 * getErrorMessage and getMessage look a code up and return its sentence, or null when there is no
 * entry.
 */
package com.belnovia.fcm;

import java.util.HashMap;
import java.util.Map;

/**
 * User-facing texts looked up by status code or error code.
 */
public class FcmMessages {
	/**
	 * Each constant's value equals its own name, so a caller can pass it straight to getMessage.
	 */
	public static final String PUSH_ENABLED                           = "PUSH_ENABLED";
	public static final String PUSH_REQUIREMENTS_MISSING              = "PUSH_REQUIREMENTS_MISSING";
	public static final String PUSH_VERSION_NOT_SUPPORTED             = "PUSH_VERSION_NOT_SUPPORTED";
	public static final String PUSH_MANUAL_DISABLE                    = "PUSH_MANUAL_DISABLE";
	public static final String PUSH_MANUAL_DISABLE_DIALOG             = "PUSH_MANUAL_DISABLE_DIALOG";
	
	/**
	 * Keyed by error codes. Any code not listed gives null from getErrorMessage.
	 */
	protected static Map<String, String> errorMap   = new HashMap<String, String>();
	/**
	 * Starts null and is built in the static block, which runs before any static method can be
	 * called.
	 */
	protected static Map<String, String> messageMap = null;
	
	static {
		// Only these five codes have text: getErrorMessage("ERROR_REGISTER") returns the reset
		// sentence, and any other code returns null.
		errorMap.put("NOT_REGISTERED",     "If your device supports push notifications please reset using the reset button in the action bar. If error persists please email support.");
		errorMap.put("ERROR_DISABLE_ALERT","Please attempt to disable the alert again.  If error persists please email support.");
		errorMap.put("ERROR_ENABLE_ALERT", "Please attempt to enable the alert again.  If error persists please email support.");
		errorMap.put("ERROR_UNREGISTER", "Please email support using the button below.");
		errorMap.put("ERROR_REGISTER",     "Please reset push registration using the reset button.  If error persists please email support.");
		// Keys match the PUSH_* constants above. An unknown key gives null from getMessage.
		messageMap = new HashMap<String, String>();
		// These keys are literals, not the PUSH_* constants, so the two must be changed together
		// or the lookup returns null.
		messageMap.put("PUSH_ENABLED", "Your device meets push notification requirements and it is enabled.");
		messageMap.put("PUSH_REQUIREMENTS_MISSING", "Your device is missing 1 or more requirements for push notifications, please see the error code and instructions below or send email to support using the button below.");
		messageMap.put("PUSH_VERSION_NOT_SUPPORTED", "Your Android OS version does not support push notifications.  Background polling is being used.");
		messageMap.put("PUSH_MANUAL_DISABLE", "You have manually disabled push notifications.  To enable, swipe left and tap the 'Turn Push On' button");
		messageMap.put("PUSH_MANUAL_DISABLE_DIALOG","You have manually disabled push notifications.  To enable, tap the 'Push Enabled' text above and choose 'Yes' from the resulting dialog");
	}

	/**
	 * A null argument returns null, since HashMap allows a null key lookup.
	 */
	public static String getErrorMessage(String errorStr) {
		return errorMap.get(errorStr);
	}

	public static String getMessage(String msgStr) {
		return messageMap.get(msgStr);
	}
}
