/*
 * Stand-in for the LinkedIn client (linkedin-j): a sign-in and posting service that can't be reached
 * here (the served linkedin-j jar only talks to LinkedIn's hosts and needs JAXB, which this JVM
 * lacks). It issues tokens for the callback URL it is given, trades a verifier for an access token
 * and keeps the statuses posted. Only the members the app calls.
 */
package com.google.code.linkedinapi.client.oauth;

import android.net.Uri;

import java.util.UUID;

/** The OAuth side of the service. */
public class LinkedInOAuthService {

    LinkedInOAuthService() {
    }

    /**
     * Issues a request token whose authorization URL is callbackUrl with oauth_token and
     * oauth_verifier added, as the service redirects after the user approves.
     */
    public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
        String token = UUID.randomUUID().toString();
        String verifier = Integer.toString(10000 + (int) (Math.random() * 90000));
        String url = Uri.parse(callbackUrl).buildUpon()
                .appendQueryParameter("oauth_token", token)
                .appendQueryParameter("oauth_verifier", verifier)
                .build().toString();
        return new LinkedInRequestToken(url, verifier);
    }

    /** Trades an approved request token and its verifier for an access token. */
    public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
        if (requestToken == null || !requestToken.mVerifier.equals(oauthVerifier)) {
            throw new IllegalArgumentException("The verifier does not match the request token");
        }
        return new LinkedInAccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }
}
