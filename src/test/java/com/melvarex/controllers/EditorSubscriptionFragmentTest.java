/*
 * Tests editor sign-in twice on the same open screen, first with a wrong password and then with
 * the right one. Both attempts go through the same login button and fields without reopening the
 * screen. After each tap, the test polls a visibility change to know that the asynchronous kiosk
 * call has ended. It then checks the latest toast, which layout is showing, and whether issues
 * 1001 and 1003 are owned.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Editor (publisher) sign-in against the kiosk's editorSignIn (users in stubs/kiosk/data/
 * users.json): a wrong password shows the kiosk's error and unlocks nothing; the right one shows
 * the account and unlocks the subscription's issues (by content id, and by a current period over
 * the "magazine" rubric).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionFragmentTest {

    @Test
    public void signInUnlocksOnlyWithTheRightPassword() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // Issue lookups by content id and the ownership checks below only make sense once startup
        // has loaded the data.
        TestSupport.waitFor(holder::isAppStartupCompleted, 30000);
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        UIActionManager.performUIAction(activity, new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        TestSupport.waitFor(() -> screen(activity) != null, 10000);
        View screen = screen(activity);
        View loginButton = screen.findViewById(R.id.login_button);

        ((EditText) screen.findViewById(R.id.login_edit_text)).setText("reader@example.com");
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("wrong-password");
        loginButton.performClick();
        // The login button being visible again is the signal this test takes that the failed
        // attempt has ended; only then is the kiosk's error toast expected to be the latest one.
        TestSupport.waitFor(() -> loginButton.getVisibility() == View.VISIBLE, 30000);
        assertEquals("Unknown login or wrong password.", ShadowToast.getTextOfLatestToast());
        // After the failed attempt, the login form stays on screen and neither issue becomes
        // owned.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_parent_layout).getVisibility());
        assertFalse(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1001")));
        assertFalse(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1003")));

        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("riff1234");
        loginButton.performClick();
        View logoutLayout = screen.findViewById(R.id.logout_parent_layout);
        // Success is detected by the logout layout becoming visible, which swaps the form for the
        // account view.
        TestSupport.waitFor(() -> logoutLayout.getVisibility() == View.VISIBLE, 30000);
        assertEquals("reader@example.com",
                ((TextView) logoutLayout.findViewById(R.id.account_name_text_view)).getText().toString());
        // The welcome toast replaces the earlier error toast as the latest one.
        assertEquals("Welcome, Alex Reader", ShadowToast.getTextOfLatestToast());
        // by content id
        assertTrue(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1001")));
        // by the period over the magazine rubric
        assertTrue(secureDataHandler.isIssueOwned(holder.getIssueByContentId("1003")));
    }

    /** The editor subscription screen's window, or null while it is not shown. */
    private static View screen(MainActivity activity) {
        FullscreenFragment dialog = (FullscreenFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("editor_subscription_fragment");
        if (dialog == null || dialog.getDialog() == null)
            return null;
        View root = dialog.getDialog().getWindow().getDecorView();
        return root.findViewById(R.id.login_button) == null ? null : root;
    }
}
