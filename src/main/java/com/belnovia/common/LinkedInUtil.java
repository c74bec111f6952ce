package com.belnovia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

/**
 * Singleton holding the LinkedIn OAuth service, client factory and request token.
 *
 */
public class LinkedInUtil {
    private static final String TAG = LinkedInUtil.class.getSimpleName();
	private static String CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	private static String CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
	
	private static String SCOPE ="rw_nus+r_basicprofile";
	
	private final LinkedInOAuthService authService;
	private final LinkedInApiClientFactory clientFactory;
	private LinkedInRequestToken requestToken = null;
	/**
	 * The shared instance is created eagerly at class load. The public constructor still allows
	 * separate instances with their own token.
	 */
	static LinkedInUtil instance = new LinkedInUtil();
	
	protected String mSavedMessage = null;
	
	public LinkedInUtil() {
		authService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET, SCOPE);
		clientFactory = LinkedInApiClientFactory.newInstance(CONSUMER_KEY, CONSUMER_SECRET);
	}
	
	public LinkedInApiClientFactory getClientFactory() {
		return clientFactory;
	}
	
	public LinkedInOAuthService getAuthService() {
		return authService;
	}
	
	/**
	 * The request token is fetched once and cached. After a failure it stays null, so the next
	 * call tries again.
	 */
	public LinkedInRequestToken getRequestToken() {
		if (requestToken == null) {
			try {
				requestToken = authService.getOAuthRequestToken(FVConstants.LINKEDIN_CALLBACK_URL);
			} catch(Exception e) {
				Log.e(TAG, "Error retrieving LinkedIn request token", e);
			}
		}
		return requestToken;
	}
	
	/**
	 * Method returns the single instance of the class.
	 * 
	 * @return the shared LinkedInUtil instance
	 */
	public static LinkedInUtil getInstance() {
		return instance;
	}
	
	public void reset() {
	    // This replaces only the shared instance and drops its cached token. References to the old
	    // instance keep their state.
	    instance = new LinkedInUtil();
	}

	/**
	 * Method to determine if the user is already authenticated.
	 * 
	 * @return true if the user is authenticated, false otherwise
	 */
	public boolean isAuthenticated(Context activity) {
	    boolean authenticated = false;
		// Check if already logged in
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		/** Access Token  */
		String token = pref.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN, null);

		/** Access Token Secret*/
		String secret = pref.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET, null);

		// check if token is not null
		authenticated = pref.getBoolean(FVConstants.LINKEDIN_IS_LOGGED_IN, false) && 
				(token != null && !token.equals("")) &&
				(secret != null && !secret.equals(""));
	    
		return authenticated;
	}

	/**
	 * @return the mSavedMessage
	 */
	public String getSavedMessage() {
		return mSavedMessage;
	}

	/**
	 * @param mSavedMessage the mSavedMessage to set
	 */
	public void setSavedMessage(String mSavedMessage) {
		this.mSavedMessage = mSavedMessage;
	}
}
