/*
 * Stand-in for the Firebase Cloud Messaging service base class. The app's subclass is declared in
 * the manifest with an intent filter for ACTION_MESSAGING_EVENT; FirebaseMessaging hands it new
 * tokens, and a test hands it messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Gives a service made by FirebaseMessaging its context. */
    void attach(Context context) {
        // This only attaches a context, so onCreate is never called, unlike for a service the
        // system starts.
        attachBaseContext(context);
    }
}
