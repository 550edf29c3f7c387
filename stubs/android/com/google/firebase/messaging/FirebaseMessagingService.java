package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging: FirebaseMessagingService, with only the member the app
 * overrides. Firebase creates the app's subclass and calls {@link #onNewToken(String)} when the
 * push service renews the registration token; here a test plays that host's part.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called with the new registration token; does nothing unless overridden.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
