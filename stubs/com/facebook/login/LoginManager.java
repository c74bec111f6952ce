/*
 * Stand-in for the Facebook login SDK: a sign-in service that can't be reached here, not rebuilt.
 * A login reports a cancel unless a token was set (AccessToken.setCurrentAccessToken) by the
 * program's run or a test; there is no built-in token. Only the members the app calls.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/** Signs the user in and out. */
public class LoginManager {

    private static LoginManager sInstance = null;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** Drops the current token. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
