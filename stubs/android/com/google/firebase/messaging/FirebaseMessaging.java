package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging: FirebaseMessaging, with only the members the app calls.
 * The push server cannot be reached here, so {@link #getToken()} hands out a registration token
 * made once per process (a random UUID) and always succeeds; the app then sends it to the kiosk
 * through its own push registration call. No message is ever received.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token;

    private FirebaseMessaging() {
        token = UUID.randomUUID().toString();
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * @return an already successful task holding this process' registration token
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
