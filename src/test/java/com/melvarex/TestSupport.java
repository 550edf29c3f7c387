package com.melvarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melvarex.myguitarmag.DownloadService;
import com.melvarex.myguitarmag.PodcastPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Lets the app's background work (AsyncTasks, Volley, the kiosk stand-in) run while the main
 * looper is idled, as the device's main thread would.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The host's part of binding the app's services: Android hands bindService the binder of the
     * created service; Robolectric does so once told which one.
     */
    public static void bindAppServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> serviceClass : java.util.Arrays.asList(DownloadService.class, PodcastPlayerService.class)) {
            Service service = Robolectric.setupService(serviceClass);
            Intent intent = new Intent(application, serviceClass);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application, serviceClass), service.onBind(intent));
        }
    }

    /** Idles the main looper until the condition holds; fails after the given time. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
