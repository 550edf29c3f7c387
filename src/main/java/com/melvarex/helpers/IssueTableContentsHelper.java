/*
 * Loads an issue's table of contents as a JSON array of themes. A new copy is downloaded when the
 * issue's tableOfContentsTimestamp is greater than the timestamp encoded in the cached file's
 * name. Cached files sit in AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH as
 * "<contentId>_<timestamp>.conts", so the file name is the only record of which version is stored.
 * A lazily created singleton holds the current issue, which the timestamp lookup reads, and a
 * theme list that each successful parse clears and refills. Every load result reaches the caller
 * as raw text through ReadFileCallback.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueTableContentsHelper extends ContextWrapper {

    /**
     * Created on the first call to getIssueTableContentsHelper, with the shared
     * GenericMagDataHolder as its context.
     */
    private static IssueTableContentsHelper issueTableContentsHelper;

    private static final String FILE_EXTENSION = ".conts";
    /**
     * For example, contentId "abc" with timestamp 1700 gives "abc_1700.conts".
     */
    private static final String FILE_NAME_FORMAT = "%s_%d" + FILE_EXTENSION;

    private final FileLoader fileLoader;
    /**
     * The same list object is kept for the helper's lifetime and refilled by
     * loadTableOfContentsFromFile.
     */
    private final List<IssueTableOfContentsTheme> issueTableOfContentsThemeList;

    private IssueTableContentsHelper(Context generalContext) {
        super(generalContext);
        fileLoader = new FileLoader();
        issueTableOfContentsThemeList = new ArrayList<>();
    }

    public static IssueTableContentsHelper getIssueTableContentsHelper() {
        if (issueTableContentsHelper == null) {
            issueTableContentsHelper = new IssueTableContentsHelper(GenericMagDataHolder.getSharedInstance());
        }

        return issueTableContentsHelper;
    }

    /**
     * Returns the live list, so callers see it being cleared and refilled by later loads.
     */
    public List<IssueTableOfContentsTheme> getIssueTableOfContentsThemeList() {
        return issueTableOfContentsThemeList;
    }

    /**
     * Must be set before getTableOfContentsTimestamp runs; both load methods and
     * tableOfContentsUpdateAvailable set it.
     */
    private Issue issue;

    public void loadTableOfContentsForContentId(String issueContentId, ReadFileCallback readFileCallback) {
        this.issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(issueContentId);
        loadTableOfContents(this.issue, readFileCallback);
    }

    public void loadTableOfContentsForIssue(Issue issue, ReadFileCallback readFileCallback) {
        this.issue = issue;
        loadTableOfContents(this.issue, readFileCallback);
    }

    private void loadTableOfContents(Issue issue, ReadFileCallback readFileCallback) {
        // This may be null. If it is null and no update is needed, loadTableOfContentsFromFile
        // does nothing and the callback is never called.
        File issueTOCFile = getTableOfContentsFileByIssueId(issue.contentId);
        if (tableOfContentsUpdateAvailable(issue)) {
            downloadTableOfContentsFile(issue, readFileCallback);
        } else {
            loadTableOfContentsFromFile(issueTOCFile, readFileCallback);
        }
    }

    /**
     * For example, a cached "abc_5.conts" against an issue timestamp of 7 gives 7 > 5, so a
     * download happens. With no cached file the stored value is 0, so any positive timestamp
     * triggers a download.
     */
    private boolean tableOfContentsUpdateAvailable(Issue targetIssue) {
        issue = targetIssue;
        return issue.tableOfContentsTimestamp > getTableOfContentsTimestamp();
    }

    private void downloadTableOfContentsFile(final Issue issue, final ReadFileCallback readFileCallback) {
        fileLoader.loadFileAtUrl(issue.tableOfContentsURL, AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH);
        fileLoader.setFileLoaderCallback(new FileLoader.FileLoaderCallback() {
            @Override
            public void onFileLoaded(String downloadedFilePath) {
                // The previous cached file is removed first, because the lookup returns only the
                // first name matching the prefix.
                File lastDownloadedTOCFile = getTableOfContentsFileByIssueId(issue.contentId);
                if (lastDownloadedTOCFile != null) {
                    GenericFileUtils.deleteFileIfExists(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, lastDownloadedTOCFile.getName());
                }

                File fileDownloaded = new File(downloadedFilePath);
                // The new name encodes the downloaded timestamp, so the next comparison finds it
                // up to date.
                String newFileName = String.format(Locale.US, FILE_NAME_FORMAT, issue.contentId, issue.tableOfContentsTimestamp);
                File newFile = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, newFileName);
                fileDownloaded.renameTo(newFile);
                loadTableOfContentsFromFile(newFile, readFileCallback);
            }

            @Override
            public void onFileLoadFailed() {
                // A failed download reaches the caller as "", the same value a read or parse
                // failure gives.
                if (readFileCallback != null) {
                    readFileCallback.onReturnData("");
                }
            }
        });
    }

    private File getTableOfContentsFileByIssueId(String issueId) {
        String folderPath = AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH;
        File file = new File(folderPath);
        // Files are named "<contentId>_<timestamp>.conts"
        File[] filteredFiles = file.listFiles((dir, name) -> (name.startsWith(issueId + "_") && name.endsWith(FILE_EXTENSION)));
        return (filteredFiles != null && filteredFiles.length > 0) ? filteredFiles[0] : null;
    }

    private long getTableOfContentsTimestamp() {
        long timestamp = 0;
        File file = getTableOfContentsFileByIssueId(issue.contentId);
        if (file != null) {
            // Stripping the extension and the "<contentId>_" prefix leaves the digits, so
            // "abc_1700.conts" becomes "1700". If anything else remains, parseLong throws
            // NumberFormatException, which is not caught here.
            String timestampString = file.getName().replace(FILE_EXTENSION, "").replace(issue.contentId + "_", "");
            timestamp = Long.parseLong(timestampString);
        }
        return timestamp;
    }

    private void loadTableOfContentsFromFile(final File tableOfContentsFile, final ReadFileCallback readFileCallback) {
        // When either argument is null nothing runs and no callback is made.
        if (tableOfContentsFile != null && readFileCallback != null) {
            Utils.executeTask(getBaseContext(), new TaskDelegate() {
                @Override
                public String executeAsynchronously() {
                    String dataFromFile = "";
                    try {
                        dataFromFile = GenericFileUtils.readFileFromExternalStorage(tableOfContentsFile.getPath());
                        JSONArray issueTOCJSONArray = new JSONArray(dataFromFile);
                        // The list is cleared only after the text parses as a JSON array, so a
                        // read failure or non-array text keeps the previous themes.
                        if (!issueTableOfContentsThemeList.isEmpty()) {
                            issueTableOfContentsThemeList.clear();
                        }
                        for (int i = 0; i < issueTOCJSONArray.length(); i++) {
                            IssueTableOfContentsTheme theme = new IssueTableOfContentsTheme();
                            JSONObject jsonObject = issueTOCJSONArray.getJSONObject(i);
                            theme.fillObjectFromJSON(jsonObject);
                            issueTableOfContentsThemeList.add(theme);
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        dataFromFile = "";
                    }
                    // The raw text is returned; it is "" when reading or parsing failed.
                    return dataFromFile;
                }

                @Override
                public void executeOnCompletion(String resultFromAsync) {
                    // The callback gets the raw file text, not the parsed list; parsed themes are
                    // read through getIssueTableOfContentsThemeList.
                    readFileCallback.onReturnData(resultFromAsync);
                }
            });
        }
    }

}
