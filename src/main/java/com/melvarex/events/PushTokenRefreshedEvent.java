package com.melvarex.events;

/**
 * Carries a new push registration token, to be sent to the kiosk.
 */
public class PushTokenRefreshedEvent {
    private final String token;

    public PushTokenRefreshedEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
