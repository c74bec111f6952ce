/*
 * Stand-in for the LinkedIn client (linkedin-j): a sign-in and posting service that can't be reached
 * here (the served linkedin-j jar only talks to LinkedIn's hosts and needs JAXB, which this JVM
 * lacks). It issues tokens for the callback URL it is given, trades a verifier for an access token
 * and keeps the statuses posted. Only the members the app calls.
 */
package com.google.code.linkedinapi.client.oauth;

/** Makes OAuth services. */
public class LinkedInOAuthServiceFactory {

    private static final LinkedInOAuthServiceFactory INSTANCE = new LinkedInOAuthServiceFactory();

    private LinkedInOAuthServiceFactory() {
    }

    public static LinkedInOAuthServiceFactory getInstance() {
        return INSTANCE;
    }

    public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret, String scope) {
        return new LinkedInOAuthService();
    }
}
