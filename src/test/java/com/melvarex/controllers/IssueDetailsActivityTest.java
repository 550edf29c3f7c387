package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.texts;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.melvarex.TestSupport;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The details screen of a served issue (kiosk issue 1003, which has a table of contents): its
 * title is shown, and its contents button opens the table of contents fetched from the kiosk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IssueDetailsActivityTest {

    @Test
    public void servedIssueShowsItsTitleAndTableOfContents() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueDetailsActivity.class)
                .putExtra("contentId", "1003");
        IssueDetailsActivity activity = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(texts(root).contains("My Guitar Mag #43 - March 2024"));

        root.findViewById(R.id.table_of_contents_button).performClick();
        // The entries on screen: the default theme's article has no header, the others are grouped
        // under their theme in order of first appearance.
        List<String> expected = Arrays.asList("Editorial: the blues issue", "Lessons", "The blues shuffle",
                "Twelve bar blues in A", "Gear", "Vintage amplifier test");
        TestSupport.waitFor(() -> texts(tableOfContents(activity)).containsAll(expected), 30000);
    }

    /** The table of contents dialog's window, or null while it is not shown. */
    private static View tableOfContents(IssueDetailsActivity activity) {
        FullscreenFragment dialog = (FullscreenFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("table_of_contents");
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }
}
