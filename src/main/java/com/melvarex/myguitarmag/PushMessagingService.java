package com.melvarex.myguitarmag;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.melvarex.events.PushTokenRefreshedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Created by Firebase Cloud Messaging: hands a renewed push registration token to the
 * WorkerFragment, which sends it to the kiosk.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        EventBus.getDefault().post(new PushTokenRefreshedEvent(token));
    }
}
