/*
 * Serves kiosk data with 16 extra "magazine" issues, drops one of them from the model after
 * start-up, and opens ContentsListActivity on that rubric. The grid must first show one full page
 * of 18 covers without a spinner. Scrolling to the bottom must then show the spinner, fetch the
 * missing issue and end with 19 items, the last one titled "Archive issue 16".
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.TestSupport;
import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * The rubric grid fetches the next page of its rubric when scrolled to the bottom. The kiosk
 * serves the stock data plus 16 older issues in the "magazine" rubric (19 in all, one page is 18
 * covers); as a kiosk that sends only the first page would, the last one is left out of the
 * model.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentsListActivityTest {

    @Test
    public void scrolledToTheBottomTheGridFetchesTheNextPage() throws Exception {
        // Read once per JVM (Surefire forks one per test class): set before the kiosk starts.
        System.setProperty("kiosk.data.dir", writeKioskData(new File("target/kiosk-data-rubric-grid")).getPath());
        KioskServer.start();
        TestSupport.bindAppServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        GenericMagDataHolder data = GenericMagDataHolder.getSharedInstance();
        TestSupport.waitFor(data::isAppStartupCompleted, 30000);
        // A count other than 19 means the kiosk did not read this test's folder.
        assertEquals("kiosk data of this test served", 19, data.getRubricById("magazine").getIssueCount());
        // Issue 2016 ("Archive issue 16") is the one the grid shows last; removing it leaves
        // exactly the 18 of the first page.
        data.removeIssueByContentId("2016");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsListActivity.class)
                .putExtra("rubricId", "magazine");
        ContentsListActivity activity = Robolectric.buildActivity(ContentsListActivity.class, intent).setup().get();
        // Runs the posted work so that the view pager's fragments and their grids are built before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = magazineGrid(activity).findViewById(R.id.recycler_view);
        IssuesVerticalRecyclerAdapter adapter = (IssuesVerticalRecyclerAdapter) grid.getAdapter();
        assertEquals(18, adapter.getItemCount());
        assertFalse(adapter.isProgressViewShown());

        // 100000 px is far beyond the grid's content, so the grid stops at its bottom, which is
        // what starts the next-page fetch.
        grid.scrollBy(0, 100000);
        // Checked right after the scroll, before the main looper is idled again.
        assertTrue("spinner shown while the next page loads", adapter.isProgressViewShown());
        TestSupport.waitFor(() -> !adapter.isProgressViewShown(), 30000);
        assertEquals(19, adapter.getItemCount());
        // Scrolls again so that position 18, added after the first scroll, is laid out;
        // findViewHolderForAdapterPosition returns null for a position without a laid-out view.
        grid.scrollBy(0, 100000);
        TextView lastTitle = grid.findViewHolderForAdapterPosition(18).itemView.findViewById(R.id.title_text_view);
        assertEquals("Archive issue 16", lastTitle.getText().toString());
    }

    /** The grid of the "magazine" tab (the view pager also builds the other rubric's page). */
    private static View magazineGrid(ContentsListActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if ("magazine".equals(fragment.getArguments().getString("rubricId")))
                return fragment.getView();
        throw new AssertionError("no magazine tab");
    }

    /** The stock kiosk data, with 16 older issues added to the "magazine" rubric. */
    private static File writeKioskData(File folder) throws Exception {
        // The stock files are read relative to the working directory.
        File stock = new File("stubs/kiosk/data");
        folder.mkdirs();
        // The folder outlives the run, so the copies replace existing files; issues.json is
        // written separately below.
        for (String name : new String[]{"application.json", "rss.json", "users.json", "purchases.json"})
            Files.copy(new File(stock, name).toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        JSONObject issues = new JSONObject(new String(Files.readAllBytes(new File(stock, "issues.json").toPath()), StandardCharsets.UTF_8));
        // For i from 1 to 16 this makes content ids 2001 to 2016 and product ids archive1 to
        // archive16. The day of month, 17 - i, runs from 16 down to 1, while the timestamp grows
        // with i, so issue 2016 has the latest timestamp but the earliest day.
        for (int i = 1; i <= 16; i++) {
            // Each added issue carries one article, with ids b1 to b16 and an empty theme.
            JSONArray articles = new JSONArray().put(new JSONObject().put("id", "b" + i).put("theme", "")
                    .put("title", "Archive " + i).put("text", "An issue from the archive."));
            issues.getJSONArray("issues").put(new JSONObject().put("contentId", String.valueOf(2000 + i))
                    .put("issueName", "Archive issue " + i).put("rubricId", "magazine")
                    .put("date", String.format(Locale.US, "2022-01-%02d", 17 - i)).put("timestamp", 1640995200000L + i)
                    .put("productId", "com.melvarex.myguitarmag.archive" + i).put("coverColor", "#555555")
                    .put("articles", articles));
        }
        // The extended issue list replaces issues.json in the folder, which the kiosk reads
        // through the kiosk.data.dir property.
        Files.write(new File(folder, "issues.json").toPath(), issues.toString().getBytes(StandardCharsets.UTF_8));
        return folder;
    }
}
