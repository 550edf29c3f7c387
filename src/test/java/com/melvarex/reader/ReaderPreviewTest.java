/*
 * Checks, under Robolectric on a fixed 360x640dp screen, how the reader treats an issue the
 * account does not own. It first opens the reader directly on an issue that has no preview, and
 * expects the reader to finish at once with a toast. It then downloads a previewable issue through
 * its details screen and builds the reader from the intent that screen recorded. Finally it moves
 * the paused main looper's clock past the preview limit, so the buy popup appears and a tap on it
 * closes the reader. The steps share app-wide objects, such as the data holder and the preview
 * manager, so they run in this order.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.IssueSteps;
import com.melvarex.TestSupport;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Issues not owned: issue 1003, downloaded with the details screen's Preview button, is read for
 * its 300 seconds of preview, then the buy popup closes the reader; issue 1001 has no preview and
 * is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderPreviewTest {

    @Test
    public void unownedIssueGetsOnlyItsTimedPreview() throws Exception {
        // Brings the app up before any screen is built, since later steps read issues and
        // ownership through shared instances.
        IssueSteps.startApp();
        Intent noPreview = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra(GenericConst.CONTENT_ID, "1001");
        // create() alone is enough here: the reader is already finishing after onCreate, without
        // being started or resumed.
        assertTrue(Robolectric.buildActivity(ReaderActivity.class, noPreview).create().get().isFinishing());
        assertEquals("Buy this issue to read it.", ShadowToast.getTextOfLatestToast());

        IssueDetailsActivity details = IssueSteps.openDetails("1003");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1003");
        // The rest of the test only makes sense for an issue the account does not own.
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        IssueSteps.downloadWith(details, R.id.preview_button, issue);
        IssueSteps.tap(details, R.id.preview_button);
        // Robolectric records the intent instead of launching the activity, so it is taken here
        // and built with setup(), which runs create, start and resume.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        assertFalse(reader.isFinishing());
        // Polls for up to 10000 ms, because the preview's 300-second duration is only recorded
        // after the reader opens.
        TestSupport.waitFor(() -> PreviewManager.getPreviewManager().getPreviewForContentId("1003").initialPreviewDuration == 300, 10000);

        // The main looper's clock stays still until idleFor moves it and runs the tasks due. At
        // 290 s, 10 s before the limit, no popup may exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertNull(reader.getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG));
        // Eleven more seconds bring the clock to 301 s, just past the 300 s limit, so the popup
        // must now be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        BuyIssuePopup popup = (BuyIssuePopup) reader.getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG);
        assertNotNull(popup);
        TextView buyButton = popup.getView().findViewById(R.id.buy_issue_button);
        assertEquals("Buy 5,99 €", buyButton.getText().toString());
        // the reader, covered by the popup's blurred snapshot until the popup is closed
        ViewGroup content = reader.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        buyButton.performClick();
        // The click's work is queued on the main looper, so the looper is idled before the checks.
        // After that the reader is finishing and the snapshot is gone, leaving one child.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
        assertEquals(1, content.getChildCount());
    }
}
