/*
 * Shared constants for the app: integer query-type codes, permission name strings, OAuth callback
 * URLs, preference keys for the Twitter and LinkedIn login state, and intent action strings.
 */
package com.belnovia.common;

/**
 * The class defines constants to be used throughout the application.
 */
public class FVConstants {
	public static final int QUERYTYPE_BYFLIGHT = 0;
	public static final int QUERYTYPE_BYROUTE = 1;
	public static final int QUERYTYPE_RANDOM = 2;
	/**
	 * The value -1 lies outside the 0 to 2 range of the other query types, so it can mark a type
	 * that has not been set.
	 */
	public static final int QUERYTYPE_UNDEFINED = -1;

	public static final String PERMISSION_EMAIL = "email";
	public static final String PERMISSION_BIRTHDAY = "user_birthday";
	public static final String PERMISSION_PUBLISH = "publish_actions";
	public static final String LOOKUP_SELECTION = "lookup_selection";
	
    public final static String TWITTER_CALLBACK_URL = "oauth://com.belnovia.twitter.oauth";
	/**
	 * This field and the PREF_ token keys are not final, unlike the constants around them.
	 */
	public static String URL_PARAMETER_OAUTH_VERIFIER = "oauth_verifier";

	public final static String LINKEDIN_CALLBACK_URL = "oauth://com.belnovia.linkedin.oauth";

	// Preference Constants
	public static String PREF_TWITTER_OAUTH_TOKEN = "twitter.oauth.token";
	public static String PREF_TWITTER_OAUTH_TOKEN_SECRET = "twitter.oauth.token.secret";
	public static final String TWITTER_IS_LOGGED_IN = "twitterisloggedin";

	/**
	 * LinkedInUtil.isAuthenticated reads this key together with the secret key and the logged-in
	 * flag. It needs all three to be set, and neither string may be empty.
	 */
	public static String PREF_LINKEDIN_OAUTH_TOKEN = "linkedin.oauth.token";
	public static String PREF_LINKEDIN_OAUTH_TOKEN_SECRET = "linkedin.oauth.token.secret";
	/**
	 * This boolean preference key must be true for LinkedInUtil.isAuthenticated to report a login.
	 */
	public static final String LINKEDIN_IS_LOGGED_IN = "linkedinisloggedin";
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
	public static final String ACTION_SHOW_FLIGHT = "com.belnovia.SHOWFLIGHT";
}
