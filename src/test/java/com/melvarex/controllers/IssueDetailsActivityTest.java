package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.IssueSteps;
import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueDetailsContentView;
import com.melvarex.views.cover.IssueDetailsLayout;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.widget.HorizontalCoverListWidget;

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

        // A row that showed a long title, reused for an entry without one, keeps its description
        // inside the row.
        RecyclerView list = tableOfContents(activity).findViewById(R.id.recycler_view);
        IssueTableContentsItemView row = (IssueTableContentsItemView) ScreenSupport.row(list, "Twelve bar blues in A");
        IssueTableContentsItemView.IssueTableContentsItemViewAdapter untitled = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();
        untitled.description = "An entry without a title.";
        row.fillViewWithData(untitled);
        ScreenSupport.layout(list.getRootView());
        assertTrue(row.findViewById(R.id.description_text_view).getBottom() <= row.getHeight());
    }

    /**
     * The details refilled for the issue without its table of contents, enrichment, reflow and
     * extracts: those are hidden, and the lists below take up the room they left.
     */
    @Test
    public void refillWithoutButtonsAndExtractsHidesThemAndLeavesNoGap() throws Exception {
        IssueSteps.startApp();
        IssueDetailsActivity activity = IssueSteps.openDetails("1003");
        View root = activity.getWindow().getDecorView();
        ScreenSupport.layout(root);
        HorizontalCoverListWidget supplements = activity.findViewById(R.id.supplements_view);
        HorizontalCoverListWidget suggestions = activity.findViewById(R.id.suggestions_view);

        IssueDetailsContentView.IssueDetailsViewAdapter adapter = new IssueDetailsContentView.IssueDetailsViewAdapter();
        adapter.title = "My Guitar Mag #43 - March 2024";
        adapter.supplementListAvailable = true;
        adapter.supplementsHorizontalCoverListAdapter = supplements.getHorizontalCoverListAdapter();
        adapter.suggestionsListAvailable = true;
        adapter.suggestionsHorizontalCoverListAdapter = suggestions.getHorizontalCoverListAdapter();
        ((IssueDetailsLayout) activity.findViewById(R.id.issue_details_layout)).fillViewWithData(adapter);
        ScreenSupport.layout(root);

        for (int id : new int[]{R.id.table_of_contents_button, R.id.enrichment_icon_image_view, R.id.enriched_text_view,
                R.id.reflow_icon_image_view, R.id.reflow_text_view, R.id.extracts_view})
            assertNotEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        int gap = Utils.convertDpToPx(activity, 10);
        assertEquals(activity.findViewById(R.id.issue_date_text_view).getBottom() + gap, supplements.getTop());
        assertEquals(supplements.getBottom() + gap, suggestions.getTop());
        // No room is kept for the hidden views: below the last list there are only the 20dp by
        // which the measured gaps exceed the laid-out ones.
        assertEquals(suggestions.getBottom() + 2 * gap, activity.findViewById(R.id.issue_details_view).getMeasuredHeight());
    }

    /**
     * The cover header placed lower in its parent keeps its dark overlay over itself; and on its
     * cover layer, a download started after the check mark was hidden has a pause button that works.
     */
    @Test
    public void coverHeaderOverlayAndPauseButtonOfALaterDownload() throws Exception {
        IssueSteps.startApp();
        IssueDetailsActivity activity = IssueSteps.openDetails("1003");
        View root = activity.getWindow().getDecorView();
        View header = activity.findViewById(R.id.issue_details_header_view);
        ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin = 100;
        header.requestLayout();
        ScreenSupport.layout(root);
        View overlay = activity.findViewById(R.id.black_alpha_view);
        assertEquals(100, header.getTop());
        assertEquals(0, overlay.getTop());
        assertEquals(header.getHeight(), overlay.getBottom());
        assertEquals(header.getWidth(), overlay.getRight());

        CoverLayerView layer = activity.findViewById(R.id.cover_layer_view);
        CoverLayerView.CoverLayerViewCallback callback = new CoverLayerView.CoverLayerViewCallback() {
            @Override
            public void onRestartDownloadButtonClicked() {
            }

            @Override
            public void onStopDownloadButtonClicked() {
            }
        };
        // A download shown under the check mark, then ended.
        CoverLayerView.CoverLayerViewAdapter checked = new CoverLayerView.CoverLayerViewAdapter();
        checked.coverLayerViewCallback = callback;
        checked.coverLayerVisible = true;
        checked.isProgressVisible = true;
        checked.progress = 40;
        checked.checkVisible = true;
        layer.fillViewWithData(checked);
        layer.hideLayer();
        // The check mark hidden, then a new download.
        CoverLayerView.CoverLayerViewAdapter unchecked = new CoverLayerView.CoverLayerViewAdapter();
        unchecked.coverLayerViewCallback = callback;
        layer.fillViewWithData(unchecked);
        layer.setProgress(10);
        View pause = layer.findViewById(R.id.pause_image_view);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertTrue(pause.isEnabled());
        assertEquals(1f, pause.getAlpha(), 0f);
    }

    /** The table of contents dialog's window, or null while it is not shown. */
    private static View tableOfContents(IssueDetailsActivity activity) {
        FullscreenFragment dialog = (FullscreenFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("table_of_contents");
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }
}
