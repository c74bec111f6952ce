/*
 * Stand-in for the Facebook login SDK: a sign-in service that can't be reached here, not rebuilt.
 * A login reports a cancel unless a token was set (AccessToken.setCurrentAccessToken) by the
 * program's run or a test; there is no built-in token. Only the members the app calls.
 */
package com.facebook;

/** A failure of the SDK. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
