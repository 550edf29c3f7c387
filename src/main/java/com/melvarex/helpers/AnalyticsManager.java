package com.melvarex.helpers;

import com.flurry.android.FlurryAgent;
import com.melvarex.model.AnalyticTag;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Single entry point of the app's analytics, over Flurry (initialised by GenericMagDataHolder).
 * <ul>
 * <li>Tags ({@link AnalyticTag}) are queued by {@link #sendTag(AnalyticTag)} from any thread and
 * logged as Flurry events one at a time by {@link #sendOneNextTag()}, which the screens call when
 * they start (their "start of page" hook), oldest first; a screen that queues its own opening tag
 * calls it right after. Tags queued outside any screen (a finished download, a purchase) are
 * logged at the next screen start.</li>
 * <li>User properties go to Flurry's user properties.</li>
 * <li>Caught exceptions are reported as Flurry errors.</li>
 * </ul>
 */
public class AnalyticsManager {

    private static AnalyticsManager analyticsManagerInstance;

    private final Queue<AnalyticTag> pendingTags;

    private AnalyticsManager() {
        pendingTags = new ConcurrentLinkedQueue<>();
    }

    public static synchronized AnalyticsManager getAnalyticsManagerInstance() {
        if (analyticsManagerInstance == null) {
            analyticsManagerInstance = new AnalyticsManager();
        }
        return analyticsManagerInstance;
    }

    /**
     * Queues the tag; it is logged by a later {@link #sendOneNextTag()}.
     */
    public void sendTag(AnalyticTag analyticTag) {
        if (analyticTag != null) {
            pendingTags.add(analyticTag);
        }
    }

    /**
     * Logs the oldest queued tag, with its parameters, as a Flurry event. Does nothing when no tag
     * is waiting.
     */
    public void sendOneNextTag() {
        AnalyticTag analyticTag = pendingTags.poll();
        if (analyticTag == null) {
            return;
        }
        FlurryAgent.logEvent(analyticTag.getName(), new HashMap<>(analyticTag.getParameters()));
    }

    /**
     * Sets a user property, for example "état_activation_push" = "activé".
     */
    public void setUserProperty(String propertyName, String propertyValue) {
        FlurryAgent.UserProperties.set(propertyName, propertyValue);
    }

    /**
     * Reports a caught exception: printed, then sent as a Flurry error named after its class.
     */
    public void reportException(Exception exception) {
        if (exception == null) {
            return;
        }
        exception.printStackTrace();
        FlurryAgent.onError(exception.getClass().getSimpleName(), String.valueOf(exception.getMessage()), exception);
    }
}
