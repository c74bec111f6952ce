/*
 * Stand-in for Firebase Cloud Messaging: a client of the Play services app of a phone and of
 * Google's push servers, neither of which this machine has. A message handed to the service by
 * deliver() goes to the app's onMessageReceived. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

/**
 * The app's push receiver. Its callbacks do nothing here; the app overrides them.
 */
public class FirebaseMessagingService extends Service {

    /** The action the app's service declares in the manifest. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stand-in only: delivers a message as Play services would, to the service the app's manifest
     * declares for ACTION_MESSAGING_EVENT: creates it on the application context, calls its
     * onMessageReceived on the calling thread, then destroys it. Returns false if the app declares
     * no such service.
     */
    public static boolean deliver(Context context, RemoteMessage message) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) {
            return false;
        }
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) Class.forName(found.get(0).serviceInfo.name)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + found.get(0).serviceInfo.name, e);
        }
        service.attachBaseContext(app);
        service.onCreate();
        try {
            service.onMessageReceived(message);
        } finally {
            service.onDestroy();
        }
        return true;
    }
}
