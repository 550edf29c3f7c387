package com.melvarex.helpers;

import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvarex.TestSupport;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A first start with the kiosk unreachable offers the retry dialog; its button loads the data
 * once the kiosk answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentRetryTest {

    @Test
    public void unreachableKioskOffersRetry() throws Exception {
        KioskServer.stop();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag") != null, 30000);
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        assertFalse(holder.getOverviewEntries().size() > 0);

        KioskServer.start();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !holder.getOverviewEntries().isEmpty(), 30000);
    }
}
