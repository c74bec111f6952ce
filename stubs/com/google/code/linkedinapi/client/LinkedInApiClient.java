/*
 * Stand-in for the LinkedIn client (linkedin-j): a sign-in and posting service that can't be reached
 * here (the served linkedin-j jar only talks to LinkedIn's hosts and needs JAXB, which this JVM
 * lacks). It issues tokens for the callback URL it is given, trades a verifier for an access token
 * and keeps the statuses posted. Only the members the app calls.
 */
package com.google.code.linkedinapi.client;

import java.util.ArrayList;
import java.util.List;

/** The API for one signed-in user. */
public class LinkedInApiClient {

    private static final List<String> sPostedUpdates = new ArrayList<String>();

    LinkedInApiClient() {
    }

    /** Posts a status to the user's network. */
    public void postNetworkUpdate(String updateText) {
        synchronized (sPostedUpdates) {
            sPostedUpdates.add(updateText);
        }
    }

    /** Stand-in only: the statuses posted so far, oldest first. */
    public static List<String> getPostedUpdates() {
        synchronized (sPostedUpdates) {
            return new ArrayList<String>(sPostedUpdates);
        }
    }
}
