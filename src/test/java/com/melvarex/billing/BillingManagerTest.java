/*
 * Buys issue 1001 from its details screen after a full app start against the kiosk. After the tap,
 * the issue must still be unowned with the price on the button. Only a purchase granted through
 * BillingClient.Testing for its product id makes SecureDataHandler report it owned, switches the
 * button to the download label and adds the product id to the managed items.
 */
package com.melvarex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.melvarex.TestSupport;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Buying an issue from its details screen: the stand-in store takes no payment, so the flow ends
 * unpaid and the issue stays locked; once the store reports the purchase as made (a payment that
 * completed later), the app acknowledges it and unlocks the issue.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Test
    public void purchaseEndsUnpaidThenStorePurchaseUnlocksTheIssue() throws Exception {
        // Same order as IssueSteps.startApp: the kiosk runs and the services are bound before
        // MainActivity is created.
        KioskServer.start();
        TestSupport.bindAppServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        TestSupport.waitFor(holder::isAppStartupCompleted, 30000);
        Issue issue = holder.getIssueByContentId("1001");
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueDetailsActivity.class)
                .putExtra("contentId", "1001");
        IssueDetailsActivity activity = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
        TextView buyButton = activity.findViewById(R.id.main_action_button);
        // The tap only means something once the button shows the price, so the test waits for that
        // text first.
        TestSupport.waitFor(() -> "5,99 €".contentEquals(buyButton.getText()), 30000);

        buyButton.performClick();
        // waitFor serves here as a 2 s pause that keeps idling the main looper, so the work the
        // tap started can run before the asserts; its 5 s limit only bounds the loop.
        long end = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end, 5000);
        assertFalse(secureDataHandler.isIssueOwned(issue));
        assertEquals("5,99 €", buyButton.getText().toString());

        // The granted product id is the one later expected among the managed items, i.e. the
        // product of issue 1001.
        BillingClient.Testing.grantPurchase("com.melvarex.myguitarmag.issue41", BillingClient.SkuType.INAPP,
                "token-issue41", "GPA.0000-0041");
        TestSupport.waitFor(() -> secureDataHandler.isIssueOwned(issue), 30000);
        TestSupport.waitFor(() -> activity.getString(R.string.download).contentEquals(buyButton.getText()), 30000);
        assertTrue(secureDataHandler.getAllManagedItems().contains("com.melvarex.myguitarmag.issue41"));
    }
}
