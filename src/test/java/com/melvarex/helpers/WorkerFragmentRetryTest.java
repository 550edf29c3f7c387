package com.melvarex.helpers;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
 * A first start with the kiosk unreachable offers the retry dialog; a Retry that fails again, on an
 * offline device or with the kiosk still down, offers it again; Retry loads the data once the kiosk
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentRetryTest {

    @Test
    public void unreachableKioskOffersRetryUntilItAnswers() throws Exception {
        KioskServer.stop();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> shownDialog(activity) != null, 30000);
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // No overview entry may be loaded while the kiosk is down.
        assertFalse(holder.getOverviewEntries().size() > 0);

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored after the offline retry.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        tapRetryAndWaitForTheNextDialog(activity);
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        tapRetryAndWaitForTheNextDialog(activity);

        KioskServer.start();
        tapRetry(shownDialog(activity));
        TestSupport.waitFor(() -> !holder.getOverviewEntries().isEmpty(), 30000);
    }

    private static void tapRetryAndWaitForTheNextDialog(MainActivity activity) throws InterruptedException {
        DialogFragment dialog = shownDialog(activity);
        tapRetry(dialog);
        // Requiring a different instance tells the new dialog apart from the old one, which may
        // still be showing before the tap is handled.
        TestSupport.waitFor(() -> shownDialog(activity) != null && shownDialog(activity) != dialog, 30000);
    }

    private static void tapRetry(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The retry dialog on screen, or null. */
    private static DialogFragment shownDialog(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag");
        // A fragment whose dialog was dismissed but is still attached counts as none, so callers
        // see null until a dialog is really on screen.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }
}
