/*
 * Drives corporate sign-in and sign-out end to end against the local kiosk server, then closes the
 * screen. The test starts the server, binds app services, builds MainActivity and waits for
 * startup, then opens the screen through a UI action, types credentials and taps login. Sign-in,
 * the data reload and ownership updates all finish asynchronously, so each check polls with
 * TestSupport.waitFor instead of asserting at once. The screen helper finds the dialog's decor
 * view by fragment tag and doubles as a readiness check, returning null until the login button is
 * present.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Corporate sign-in against the kiosk's corporateSignIn (users in stubs/kiosk/data/users.json):
 * once signed in, the reloaded kiosk data holds the company's rubrics alone, so their issues are
 * owned and the summary counts them;
 * signing out reloads the data without them.
 */
@RunWith(RobolectricTestRunner.class)
public class CorporateAccountFragmentTest {

    @Test
    public void signInOffersTheCompanyIssuesAndSignOutWithdrawsThem() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // The baseline check that issue 1001 is not owned only means something once startup has
        // loaded the issue data.
        TestSupport.waitFor(holder::isAppStartupCompleted, 30000);
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        assertFalse(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1001")));

        UIActionManager.performUIAction(activity, new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));
        // The dialog appears some time after the UI action, so screen() is polled until it yields
        // a window that holds the login button.
        TestSupport.waitFor(() -> screen(activity) != null, 10000);
        View screen = screen(activity);
        ((EditText) screen.findViewById(R.id.login_edit_text)).setText("music-school");
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("school1234");
        screen.findViewById(R.id.login_button).performClick();

        // The signed-in layout already exists in the screen and only its visibility changes, so it
        // can be looked up now and its visibility polled.
        View signedIn = screen.findViewById(R.id.logout_parent_layout);
        TestSupport.waitFor(() -> signedIn.getVisibility() == View.VISIBLE, 30000);
        assertEquals("music-school", ((TextView) signedIn.findViewById(R.id.account_name_text_view)).getText().toString());
        // Polled through isOwned, which fetches each Issue from the holder again on every call, so
        // the check sees the reloaded data rather than objects captured before sign-in.
        TestSupport.waitFor(() -> isOwned(secureDataHandler, holder, "1001") && isOwned(secureDataHandler, holder, "1003"), 30000);
        // The school opens the monthly issues only: the summary names that rubric and its count.
        TestSupport.waitFor(() -> ScreenSupport.texts(signedIn.findViewById(R.id.items_layout)).equals(Arrays.asList("Monthly issues", "3 documents")), 10000);
        // The description repeats the same count as the rubric summary, 3 documents.
        assertEquals("You have access to 3 documents", ((TextView) signedIn.findViewById(R.id.description_text_view)).getText().toString());

        // Sign-out asks for confirmation first: the latest dialog is that alert, and its positive
        // button carries out the sign-out.
        signedIn.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.login_parent_layout).getVisibility() == View.VISIBLE, 10000);
        // Without the company's rubrics in the reloaded data, both issues stop being owned.
        TestSupport.waitFor(() -> !isOwned(secureDataHandler, holder, "1001") && !isOwned(secureDataHandler, holder, "1003"), 30000);

        // Closing the screen with its back arrow takes its fragment off the event bus.
        Fragment account = ((FullscreenFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("corporate_connection_fragment")).getChildFragmentManager().findFragmentById(R.id.content_layout);
        // The content fragment is captured while its container can still be found by tag, because
        // its event bus registration must be checked after the container is gone.
        assertTrue(account instanceof CorporateAccountFragment);
        ScreenSupport.find(screen.findViewById(R.id.toolbar), ImageButton.class).performClick();
        // Runs the pending fragment transaction and lifecycle callbacks so that the removal has
        // taken effect before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("corporate_connection_fragment"));
        assertFalse(EventBus.getDefault().isRegistered(account));
    }

    private static boolean isOwned(SecureDataHandler secureDataHandler, GenericMagDataHolder holder, String contentId) {
        Issue issue = holder.getIssueByContentId(contentId);
        return secureDataHandler.isIssueOwned(issue);
    }

    /** The corporate account screen's window, or null while it is not shown. */
    private static View screen(MainActivity activity) {
        // Returns null both while the fragment is not yet added and while its dialog is not yet
        // created, so polling it never throws.
        FullscreenFragment dialog = (FullscreenFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("corporate_connection_fragment");
        if (dialog == null || dialog.getDialog() == null)
            return null;
        View root = dialog.getDialog().getWindow().getDecorView();
        return root.findViewById(R.id.login_button) == null ? null : root;
    }
}
