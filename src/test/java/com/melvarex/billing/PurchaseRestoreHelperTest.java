package com.melvarex.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.melvarex.TestSupport;
import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Purchases the store account holds but the app does not know (made on another device) are found
 * by the start-up inventory check and restored through the kiosk's restorePurchases, which
 * vouches only for the tokens it sold (stubs/kiosk/data/purchases.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRestoreHelperTest {

    public static class Events {
        public BillingEvent restored;

        @Subscribe
        public void onBillingEvent(BillingEvent event) {
            if (event.getType() == BillingEvent.Type.RESTORE_SUCCESS)
                restored = event;
        }
    }

    @Test
    public void startUpRestoresTheStorePurchasesTheKioskKnows() throws Exception {
        BillingClient.Testing.grantPurchase("com.melvarex.myguitarmag.issue41", BillingClient.SkuType.INAPP,
                "token-issue41", "GPA.0000-0041");
        BillingClient.Testing.grantPurchase("com.melvarex.myguitarmag.issue42", BillingClient.SkuType.INAPP,
                "token-unknown-to-the-kiosk", "GPA.0000-0042");
        BillingClient.Testing.grantPurchase("com.melvarex.myguitarmag.sub.monthly", BillingClient.SkuType.SUBS,
                "token-sub-monthly", "GPA.0000-1001");
        Events events = new Events();
        EventBus.getDefault().register(events);

        KioskServer.start();
        TestSupport.bindAppServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> events.restored != null, 30000);

        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // bought issue
        assertTrue(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1001")));
        // a token the kiosk never sold, and an issue older than the subscription
        assertFalse(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1002")));
        // published while the restored subscription runs
        assertTrue(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1003")));
        EventBus.getDefault().unregister(events);
    }
}
