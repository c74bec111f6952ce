/*
 * Stand-in for the LinkedIn client (linkedin-j): a sign-in and posting service that can't be reached
 * here (the served linkedin-j jar only talks to LinkedIn's hosts and needs JAXB, which this JVM
 * lacks). It issues tokens for the callback URL it is given, trades a verifier for an access token
 * and keeps the statuses posted. Only the members the app calls.
 */
package com.google.code.linkedinapi.client.oauth;

/**
 * A request token. Its authorization URL is where the user approves the app; here the approval is
 * given at once, so the URL is the app's callback URL carrying the token and its verifier.
 */
public class LinkedInRequestToken {

    private final String mAuthorizationUrl;
    final String mVerifier;

    LinkedInRequestToken(String authorizationUrl, String verifier) {
        mAuthorizationUrl = authorizationUrl;
        mVerifier = verifier;
    }

    public String getAuthorizationUrl() {
        return mAuthorizationUrl;
    }
}
