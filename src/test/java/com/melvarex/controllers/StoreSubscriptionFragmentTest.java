package com.melvarex.controllers;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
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
    }

    /** The store screen's window, or null while it is not shown. */
    private static View storeScreen(MainActivity activity) {
        StoreSubscriptionFragment dialog = (StoreSubscriptionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("store_subscription_fragment");
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /** The texts of the visible text views, after laying the window out at screen size. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root == null)
            return texts;
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
