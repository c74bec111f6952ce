/*
 * Stand-in for the LinkedIn client (linkedin-j): a sign-in and posting service that can't be reached
 * here (the served linkedin-j jar only talks to LinkedIn's hosts and needs JAXB, which this JVM
 * lacks). It issues tokens for the callback URL it is given, trades a verifier for an access token
 * and keeps the statuses posted. Only the members the app calls.
 */
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;

/** Makes API clients. */
public class LinkedInApiClientFactory {

    private LinkedInApiClientFactory() {
    }

    public static LinkedInApiClientFactory newInstance(String consumerKey, String consumerSecret) {
        return new LinkedInApiClientFactory();
    }

    public LinkedInApiClient createLinkedInApiClient(LinkedInAccessToken accessToken) {
        return new LinkedInApiClient();
    }
}
