/*
 * Handles Firebase instance ID token refresh callbacks by reading the new token, logging it, and
 * passing it with the application context to FcmUtil.register.
 */
package com.belnovia.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FvIdListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("FvIdListenerService", "Refreshed token: " + refreshedToken);

        // The token goes on exactly as getToken returned it, with no check for null or empty
        // values.
        sendRegistrationToServer(refreshedToken);
    }
    void sendRegistrationToServer(String token) {
        // stores the new token and registers the flights with alerts under it
        FcmUtil.register(getApplicationContext(), token);
    }
}
