package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The store subscription screen lists the kiosk's visible offers (stubs/kiosk/data/
 * application.json) with the store's prices and free trial (the Play Billing stand-in's products);
 * a hidden offer is left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoreSubscriptionFragmentTest {

    @Test
    public void listsTheKioskOffersWithTheStorePrices() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);

        UIActionManager.performUIAction(activity, new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));
        List<String> expected = Arrays.asList("Monthly subscription", "4,99 €", "Free trial: 7 days",
                "Yearly subscription", "47,99 €");
        TestSupport.waitFor(() -> texts(storeScreen(activity)).containsAll(expected), 30000);
        assertFalse(texts(storeScreen(activity)).contains("Weekly trial"));

        // With a side margin, the header's covers stay centred in it and its overlays cover it.
        View header = storeScreen(activity).findViewById(R.id.header_view);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        margins.setMargins(48, 0, 48, 0);
        header.setLayoutParams(margins);
        ScreenSupport.layout(storeScreen(activity));
        int rightGap = header.getWidth() - header.findViewById(R.id.cover_image_view_1).getRight();
        assertEquals(rightGap, header.findViewById(R.id.cover_image_view_3).getLeft(), 1);
        assertEquals(header.getWidth(), header.findViewById(R.id.white_alpha_view).getWidth());
    }

    /** The store screen's window, or null while it is not shown. */
    private static View storeScreen(MainActivity activity) {
        StoreSubscriptionFragment dialog = (StoreSubscriptionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("store_subscription_fragment");
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }
}
