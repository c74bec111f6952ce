/*
 * Stand-in for the LinkedIn client (linkedin-j): a sign-in and posting service that can't be reached
 * here (the served linkedin-j jar only talks to LinkedIn's hosts and needs JAXB, which this JVM
 * lacks). It issues tokens for the callback URL it is given, trades a verifier for an access token
 * and keeps the statuses posted. Only the members the app calls.
 */
package com.google.code.linkedinapi.client.oauth;

/** An access token and its secret. */
public class LinkedInAccessToken {

    private final String mToken;
    private final String mTokenSecret;

    public LinkedInAccessToken(String token, String tokenSecret) {
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }
}
