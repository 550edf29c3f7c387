/*
 * Builds an issue from JSON, writes its downloaded PDF and reflow archive into the issue folder
 * under their "_tmp" names, and runs the handler's PDF install and then its reflow install. Each
 * install reports its end through the callback, which sets one of the two flags the test polls.
 * The reflow install starts only once the PDF flag is set, so the two installs never overlap. The
 * library scan's copy of the issue and the installed files are then checked.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvarex.TestSupport;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A downloaded issue installed into its folder: the issue's JSON is written there and read back
 * by the library scan, and its reflow archive is unpacked with its folders.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueSetUpHandlerTest {

    /**
     * Set only by the callback below and polled by TestSupport.waitFor, one flag per install step.
     */
    private boolean pdfInstalled;
    private boolean reflowInstalled;

    @Test
    public void installedIssueIsReadBackFromItsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ISSUE_FILES_PATH is static and is set before the issue's folder is asked for. The folder
        // must not exist yet, since mkdirs returns false for a folder that is already there.
        AppParameters.ISSUE_FILES_PATH = new File(context.getFilesDir(), "issues").getPath();
        Issue issue = new Issue();
        // The JSON names the files the installs work on: pdfOriginalFileName and reflowFileName
        // match the "_tmp" files written below, and pdfName is the name checked after install.
        // pdfSize 4 matches the four bytes of "%PDF".
        issue.fillObjectFromJSON(new JSONObject("{\"contentId\":\"c42\",\"issueName\":\"Blues Licks\","
                + "\"publicationDate\":\"2026-11-01\",\"productId\":\"issue42\",\"pdfName\":\"c42.pdf\","
                + "\"pdfOriginalFileName\":\"c42_hd.pdf\",\"pdfSize\":4,\"hasReflow\":true,\"reflowFileName\":\"c42_reflow.zip\","
                + "\"extractPages\":[1,3],\"supplements\":[{\"contentId\":\"c42s\",\"issueName\":\"Tabs\"}]}"));
        File folder = new File(issue.getLocalStoragePath());
        assertTrue(folder.mkdirs());
        // The temporary name is the original file name plus "_tmp".
        try (FileOutputStream out = new FileOutputStream(new File(folder, "c42_hd.pdf_tmp"))) {
            out.write("%PDF".getBytes(StandardCharsets.US_ASCII));
        }
        // A directory entry, a file inside it and a top-level file, so the check below covers
        // folders being recreated under "reflow/".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "c42_reflow.zip_tmp")))) {
            zip.putNextEntry(new ZipEntry("articles/"));
            zip.putNextEntry(new ZipEntry("articles/a1.html"));
            zip.write("<p>Blues</p>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("articles.json"));
            zip.write("[]".getBytes(StandardCharsets.UTF_8));
        }

        // Only the PDF and reflow steps run here, so only those two callbacks set a flag.
        IssueSetUpHandler.IssueSetUpHandlerCallback callback = new IssueSetUpHandler.IssueSetUpHandlerCallback() {
            @Override public void reportPdfInstallationComplete() { pdfInstalled = true; }
            @Override public void reportIndexesInstallationComplete() { }
            @Override public void reportEnrichmentInstallationComplete() { }
            @Override public void reportReflowInstallationComplete() { reflowInstalled = true; }
        };
        IssueSetUpHandler handler = new IssueSetUpHandler(context);
        handler.setIssueSetUpHandlerCallback(callback);
        handler.installPdfOnDevice(issue);
        TestSupport.waitFor(() -> pdfInstalled, 10000);
        handler.installReflowOnDevice(issue);
        TestSupport.waitFor(() -> reflowInstalled, 10000);

        Issue stored = LocalStorageManager.getLocalStorageManagerSharedInstance().getStoredIssueByContentId("c42");
        // Comparing the whole JSON shows that every field survives the write and the scan,
        // extractPages and supplements included.
        assertEquals(issue.parseToJSON().toString(), stored.parseToJSON().toString());
        assertEquals("c42s", stored.getSupplementsList().get(0).contentId);
        assertTrue(new File(folder, "c42.pdf").isFile());
        assertTrue(new File(folder, "reflow/articles/a1.html").isFile());
        assertTrue(new File(folder, "reflow/articles.json").isFile());
        // The archive must be gone under its final name as well as its temporary one.
        assertFalse(new File(folder, "c42_reflow.zip").exists());
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
    }
}
