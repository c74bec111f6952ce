/*
 * Stand-in for the Facebook login SDK: a sign-in service that can't be reached here, not rebuilt.
 * A login reports a cancel unless a token was set (AccessToken.setCurrentAccessToken) by the
 * program's run or a test; there is no built-in token. Only the members the app calls.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The "Log in with Facebook" button. A tap reports to the registered callback at once: onSuccess
 * with the current token if one is set, otherwise onCancel (the user did not sign in).
 */
public class LoginButton extends Button {

    private List<String> mReadPermissions = Collections.emptyList();
    private FacebookCallback<LoginResult> mCallback = null;

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        mReadPermissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    private void logIn() {
        if (mCallback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            mCallback.onCancel();
        } else {
            mCallback.onSuccess(new LoginResult(token));
        }
    }
}
