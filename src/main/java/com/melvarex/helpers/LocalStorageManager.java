package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide cache, keyed by contentId, of issues whose folder holds a matching content JSON and
 * a PDF.
 */
public class LocalStorageManager {

    private static LocalStorageManager localStorageManagerSharedInstance;

    private final Map<String, Issue> localStorageMap;

    public static LocalStorageManager getLocalStorageManagerSharedInstance() {
        if (localStorageManagerSharedInstance == null) localStorageManagerSharedInstance = new LocalStorageManager();
        return localStorageManagerSharedInstance;
    }

    private LocalStorageManager() {
        localStorageMap = new HashMap<>();
    }

    /**
     * Checks if Issue is on storage
     *
     * @param issue the Issue which validity is going to be confirmed
     * @return boolean value confirming or denying the presence of the Issue in storage
     */
    public boolean isIssueOnStorage(Issue issue) {
        // Reflects the map as of the last refreshStoredIssuesMap, not the disk.
        return localStorageMap.containsKey(issue.contentId);
    }

    public synchronized List<Issue> getOnStorageIssuesList() {
        // Returns a snapshot that later refreshes do not change.
        return new ArrayList<>(localStorageMap.values());
    }

    /**
     * Deletes Issue from storage
     *
     * @param targetIssue the Issue to be deleted
     */
    public void deleteIssue(Issue targetIssue) {
        GenericFileUtils.deleteFolderRecursively(targetIssue.getLocalStoragePath() + File.separatorChar);
    }

    /**
     * Deletes _tmp files from any folder in storage
     *
     * @param folder the folder from which they must be deleted
     */
    public void deleteTmpFilesFromFolder(File folder) {
        // The format yields "_tmp", so this matches any name ending in "_tmp", such as
        // "a.pdf_tmp".
        String[] files = folder.list((dir, name) -> name.endsWith(String.format("%s_tmp", "")));
        if (files != null && files.length != 0) {
            for (String file : files) {
                GenericFileUtils.deleteFileIfExists(folder.getPath(), file);
            }
        }
    }

    public Issue getStoredIssueByContentId(String contentId) {
        // Never returns null: an unknown id gives a fresh Issue with default field values.
        return (localStorageMap.get(contentId) == null) ? new Issue() : localStorageMap.get(contentId);
    }

    /**
     * Gets the Date on which an Issue was downloaded on storage
     *
     * @param issue the Issue from which the timestamp is going to be extracted
     * @return long value containing the downloading timestamp
     */
    public long getDownloadTimestampForIssue(Issue issue) {
        File pdfFile = new File(issue.getLocalStoragePath(), issue.pdfName);
        if (pdfFile.exists()) {
            return pdfFile.lastModified();
        } else {
            return 0;
        }
    }

    /**
     * Checks if pdf exists on storage, renaming it to the issue's pdf name if needed
     *
     * @param targetIssue - The {@link Issue} with were his pdf will be checked
     * @return - an boolean indicating if th pdf is present on storage
     */
    boolean isDocumentDownloadedForIssue(Issue targetIssue) {
        // Side effect: the first .pdf listed is renamed to pdfName, so later lookups by pdfName
        // find it.
        if (targetIssue.isNil()) {
            return false;
        }
        String issueFolder = targetIssue.getLocalStoragePath();
        String[] pdfFiles = new File(issueFolder).list((dir, name) -> name.endsWith(".pdf"));
        if (pdfFiles == null || pdfFiles.length == 0) {
            return false;
        }
        File pdfFile = new File(targetIssue.getLocalStoragePath(), pdfFiles[0]);
        File destinationPDFFile = new File(targetIssue.getLocalStoragePath(), targetIssue.pdfName);
        if (pdfFile.exists()) {
            if (!TextUtils.equals(pdfFile.getName(), destinationPDFFile.getName())) {
                pdfFile.renameTo(destinationPDFFile);
            }
            return true;
        }

        return false;
    }

    /**
     * Checks if indexes files exist on storage
     *
     * @param targetIssue the Issue to be checked
     * @return boolean value
     */
    public boolean areIndexesDownloadedForIssue(Issue targetIssue) {
        File indexFile = new File(targetIssue.getLocalStoragePath(), "indexes.idx");
        return indexFile.exists();
    }

    /**
     * Checks if enrichments exist on storage
     *
     * @param targetIssue the Issue to be checked
     * @return boolean value
     */
    boolean areEnrichmentDownloadedForIssue(Issue targetIssue) {
        File enrichmentFile = new File(targetIssue.getLocalStoragePath(), "enrichment");
        if (!enrichmentFile.exists()) {
            return false;
        }
        // An existing but empty folder counts as not downloaded.
        return enrichmentFile.isDirectory() && enrichmentFile.list().length > 0;
    }

    /**
     * Checks if reflow exist on storage
     *
     * @param targetIssue the Issue to be checked
     * @return boolean value
     */
    public boolean isReflowDownloadedForIssue(Issue targetIssue) {
        File reflowFile = new File(targetIssue.getLocalStoragePath(), "reflow");
        if (!reflowFile.exists()) {
            return false;
        }
        return reflowFile.isDirectory() && reflowFile.list().length > 0;
    }

    /**
     * Cleans storage and updates existing Issues
     */
    public void refreshStoredIssuesMap() {

        // Cleared before scanning, so a missing or unreadable root leaves the map empty.
        this.localStorageMap.clear();
        String issueFolderPath = AppParameters.ISSUE_FILES_PATH;

        File issueFolder = new File(issueFolderPath);

        if (!issueFolder.isDirectory() || issueFolder.listFiles() == null) {
            return;
        }

        // Only direct subfolders are scanned; loose files are ignored.
        for (File subFolder : issueFolder.listFiles()) {
            if (subFolder.isDirectory()) {
                addCompleteIssuesToMap(subFolder);
            }
        }
    }

    /**
     * Adds the appropriate Issue data into the local cache if the PDF file was found
     *
     * @param issueFolder the folder containing the issue data and files
     */
    private void addCompleteIssuesToMap(File issueFolder) {
        boolean completeIssue;
        String[] contentIdJsons = issueFolder.list((dir, name) -> name.endsWith(".json"));
        if (contentIdJsons == null || contentIdJsons.length == 0) {
            return;
        }
        // The folder name must equal the contentId inside the JSON, or the folder is skipped. Only
        // the first .json listed is read.
        String folderContentId = issueFolder.getName();
        String contentIdJson = contentIdJsons[0];

        try {
            String fileContents = GenericFileUtils.readEncryptedFileFromExternalStorage(issueFolder.getPath(), contentIdJson);
            JSONObject jsonObject = new JSONObject(fileContents);
            Issue issue = new Issue();
            issue.fillObjectFromJSON(jsonObject);
            completeIssue = TextUtils.equals(folderContentId, issue.contentId) && isDocumentDownloadedForIssue(issue);
            if (completeIssue) {
                localStorageMap.put(issue.contentId, issue);
            }
        } catch (JSONException | IOException exception) {
            // A bad or unreadable JSON skips that folder only.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
    }
}
