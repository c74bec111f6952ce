/*
 * Stand-in for the Facebook login SDK: a sign-in service that can't be reached here, not rebuilt.
 * A login reports a cancel unless a token was set (AccessToken.setCurrentAccessToken) by the
 * program's run or a test; there is no built-in token. Only the members the app calls.
 */
package com.facebook;

/** A Facebook access token, and the one the user is currently signed in with (if any). */
public final class AccessToken {

    private static AccessToken sCurrent = null;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Signs the user in with this token, or out with null. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }
}
