package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a user does to get an issue onto the device: start the app, open the issue's details,
 * buy it with the main button (the billing stand-in's flow ends unpaid; the test then plays the
 * store completing the payment), and tap the main button again to download it.
 */
public final class IssueSteps {

    private IssueSteps() {
    }

    /** Starts the app as AppStart does and waits for the start-up data. */
    public static MainActivity startApp() throws InterruptedException {
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);
        return activity;
    }

    public static IssueDetailsActivity openDetails(String contentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueDetailsActivity.class)
                .putExtra("contentId", contentId);
        return Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
    }

    public static void tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The price button starts the store's flow; the store then reports the payment made. */
    public static void buy(IssueDetailsActivity details, Issue issue) throws InterruptedException {
        tap(details, R.id.main_action_button);
        BillingClient.Testing.grantPurchase(issue.productId, BillingClient.SkuType.INAPP,
                "token-" + issue.contentId, "GPA.test-" + issue.contentId);
        TestSupport.waitFor(() -> SecureDataHandler.getSecureDataHandler().isIssueOwned(issue), 10000);
    }

    /** Taps the button and waits until the issue has left the download queue, on storage. */
    public static void downloadWith(IssueDetailsActivity details, int buttonId, Issue issue) throws InterruptedException {
        tap(details, buttonId);
        TestSupport.waitFor(() -> !DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)
                && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue), 60000);
    }

    /** Starts the app, buys the issue and downloads it whole; returns its details screen. */
    public static IssueDetailsActivity downloadOwnedIssue(String contentId) throws InterruptedException {
        startApp();
        IssueDetailsActivity details = openDetails(contentId);
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        buy(details, issue);
        downloadWith(details, R.id.main_action_button, issue);
        return details;
    }
}
