/*
 * Stand-in for the Facebook login SDK: a sign-in service that can't be reached here, not rebuilt.
 * A login reports a cancel unless a token was set (AccessToken.setCurrentAccessToken) by the
 * program's run or a test; there is no built-in token. Only the members the app calls.
 */
package com.facebook;

/** Hears how a Facebook operation ended. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
