package com.melvarex.myguitarmag;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melvarex.IssueSteps;
import com.melvarex.TestSupport;
import com.melvarex.kiosk.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push token renewed by Firebase reaches the kiosk: the test plays Firebase, which finds the
 * app's messaging service by its action, creates it and calls onNewToken.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @Test
    public void renewedTokenIsRegisteredAtTheKiosk() throws Exception {
        MainActivity activity = IssueSteps.startApp();
        Intent messagingEvent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        assertEquals(PushMessagingService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(messagingEvent, 0).serviceInfo.name);

        Robolectric.setupService(PushMessagingService.class).onNewToken("a-new-token");
        TestSupport.waitFor(() -> KioskServer.requests().stream().anyMatch(request -> request.path.endsWith("/registerDevice")
                && "a-new-token".equals(request.parameters.get("regId"))), 30000);
    }
}
