/*
 * Seeds storage with one downloaded issue before the app starts, then checks that the My editions
 * tab lists it. The issue's JSON is fetched over HTTP from the kiosk server and parsed into an
 * Issue. Its folder is created under the data holder's issue path, and the PDF fetched from the
 * issue's own URL is written there next to the encrypted JSON. Only then is MainActivity built, so
 * startup finds the files. The test then switches tabs, waits for the title, and compares the
 * download timestamp with the PDF's modification time.
 */
package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melvarex.TestSupport;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The "My issues" tab lists an issue left on storage by an earlier download: its folder holds the
 * issue's JSON (as the app writes it, encrypted, named after the content id) and its PDF, both as
 * the kiosk serves them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryFragmentTest {

    @Test
    public void myIssuesTabListsTheIssueOnStorage() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        Issue issue = new Issue();
        // Takes the first element of the "issues" array returned for contentIds=1001.
        issue.fillObjectFromJSON(new JSONObject(new String(get(KioskServer.BASE_URL + "api54/fetchIssues?contentIds=1001"),
                StandardCharsets.UTF_8)).getJSONArray("issues").getJSONObject(0));
        // Assigned before the storage path is computed below, so the folder is placed under the
        // holder's issue directory.
        AppParameters.ISSUE_FILES_PATH = GenericMagDataHolder.getSharedInstance().getIssueFilePath();
        File folder = new File(issue.getLocalStoragePath());
        // mkdirs returns false when the folder already exists, so a folder left behind on storage
        // also fails here.
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, issue.pdfName).toPath(), get(issue.pdfURL));
        // Named after the content id and written encrypted, matching the layout the app expects
        // for a stored issue.
        GenericFileUtils.saveEncryptedDataInExternalStorage(folder.getPath(), issue.contentId + ".json", issue.parseToJSON().toString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);
        activity.findViewById(R.id.action_my_editions).performClick();
        // Tapping the tab swaps fragments asynchronously, so the container is polled until it
        // holds a LibraryFragment.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof LibraryFragment, 10000);

        View library = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
        TestSupport.waitFor(() -> texts(library).contains("My Guitar Mag #41 - January 2024"), 10000);
        // The list is sorted by download time, which is the PDF's modification time.
        assertEquals(new File(folder, issue.pdfName).lastModified(),
                LocalStorageManager.getLocalStorageManagerSharedInstance().getDownloadTimestampForIssue(issue));
    }

    /**
     * Reads the whole response body into memory through an 8192-byte buffer and stops when read
     * reports end of stream. An HTTP error status makes getInputStream throw, which fails the
     * test.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; )
                out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }
}
