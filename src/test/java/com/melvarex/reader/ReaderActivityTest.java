package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.IssueSteps;
import com.melvarex.TestSupport;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.viewer.controller.ReaderViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A bought and downloaded issue opened with the details screen's Read button: the reader renders
 * its first page from the protected PDF, the search bar finds a word of the PDF ("tweed", on
 * the vintage amplifier page only) and goes to its page, and the menu's index list shows the
 * issue's keywords.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderActivityTest {

    @Test
    public void downloadedIssueShowsItsFirstPageAndFindsAWord() throws Exception {
        IssueDetailsActivity details = IssueSteps.downloadOwnedIssue("1003");
        IssueSteps.tap(details, R.id.main_action_button);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        assertFalse(reader.isFinishing());

        View root = reader.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        ReaderViewController viewer = (ReaderViewController) reader.getSupportFragmentManager()
                .findFragmentById(R.id.reader_fragment_layout);
        assertEquals(0, viewer.getCurrentPageIndex());
        // the page's black text, drawn over its white paper (none before the PDF is rendered)
        TestSupport.waitFor(() -> countPixels(root, Color.BLACK) > 500 && countPixels(root, Color.WHITE) > 100000, 30000);

        reader.getReaderParentLayout().openReaderSearchViewAnimated(false);
        EditText searchField = root.findViewById(R.id.search_edit_text);
        searchField.setText("tweed");
        searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView results = root.findViewById(R.id.search_results_text_view);
        TestSupport.waitFor(() -> "1/1".contentEquals(results.getText()), 30000);
        assertEquals(3, viewer.getCurrentPageIndex());

        // The menu's search opens the index list, whose keywords are parsed in the background.
        // Closed with back before they are parsed, then closed and reopened before they are
        // bound, the list still shows them. The test holds the parsing (the host's background
        // threads) so that it ends after those steps.
        List<Runnable> heldTasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
        try {
            openIndexList(reader);
            indexList(reader).getDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            runHeldTasks(heldTasks);
            shadowOf(Looper.getMainLooper()).idle();

            openIndexList(reader);
            indexList(reader).getDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            runHeldTasks(heldTasks);
            reader.findViewById(R.id.open_menu_image_view).performClick();
            reader.getSupportFragmentManager().executePendingTransactions();
            ((ReaderMenuFragment) reader.getSupportFragmentManager().findFragmentByTag(GenericConst.READER_MENU_FRAGMENT_TAG))
                    .getView().findViewById(R.id.search_button).performClick();
            reader.getSupportFragmentManager().executePendingTransactions();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        runHeldTasks(heldTasks);
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView keywordField = indexList(reader).getView().findViewById(R.id.auto_complete_text_view);
        assertTrue(keywordField.getAdapter() != null && keywordField.getAdapter().getCount() > 10);
    }

    private static void openIndexList(ReaderActivity reader) {
        IssueSteps.tap(reader, R.id.open_menu_image_view);
        ((ReaderMenuFragment) reader.getSupportFragmentManager().findFragmentByTag(GenericConst.READER_MENU_FRAGMENT_TAG))
                .getView().findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ReaderSearchListFragment indexList(ReaderActivity reader) {
        return (ReaderSearchListFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_search_list_fragment");
    }

    /** Runs the background work held so far on a background thread, to its end. */
    private static void runHeldTasks(List<Runnable> heldTasks) throws InterruptedException {
        List<Runnable> tasks = new ArrayList<>(heldTasks);
        heldTasks.clear();
        Thread thread = new Thread(() -> tasks.forEach(Runnable::run));
        thread.start();
        thread.join();
    }

    /** Opaque pixels of about that colour on the screen (the window drawn at 720 x 1280). */
    private static int countPixels(View window, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int pixel : pixels)
            if (Color.alpha(pixel) == 255 && Math.abs(Color.red(pixel) - Color.red(colour)) < 16
                    && Math.abs(Color.green(pixel) - Color.green(colour)) < 16 && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 16)
                count++;
        return count;
    }
}
