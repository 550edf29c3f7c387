/*
 * Finishes installing downloaded issue parts (PDF, indexes, enrichment, reflow) inside an issue's
 * local storage folder. Each install method runs its file work through Utils.executeTask. That
 * work renames the "<name>_tmp" download to its final name, removes the older copy of that part,
 * and copies timestamps of the issue's other parts from LocalStorageManager's stored record.
 * saveContentJson then writes the issue JSON and rebuilds the manager's map. The completion step
 * calls the matching method on the callback held by a weak reference, if that callback is still
 * set.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;

/**
 * Extends ContextWrapper so getBaseContext() supplies the context handed to Utils.executeTask.
 */
class IssueSetUpHandler extends ContextWrapper {

    /**
     * Each method is called from the completion step of the install method with the same part
     * name.
     */
    public interface IssueSetUpHandlerCallback {

        void reportPdfInstallationComplete();

        void reportIndexesInstallationComplete();

        void reportEnrichmentInstallationComplete();

        void reportReflowInstallationComplete();
    }

    /**
     * Shared singleton, used both to read the stored copy of an issue and to rebuild its map after
     * a JSON file is written.
     */
    private final LocalStorageManager localStorageManager;

    /**
     * Starts with a null referent, so completions that finish before setIssueSetUpHandlerCallback
     * is called are dropped. The weak reference does not keep the callback object alive.
     */
    private WeakReference<IssueSetUpHandlerCallback> issueSetUpHandlerCallbackWeakReference;

    public IssueSetUpHandler(Context base) {
        super(base);
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        issueSetUpHandlerCallbackWeakReference = new WeakReference<>(null);
    }


    /**
     * Replaces the previous reference. Passing null turns off all four notifications.
     */
    void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
        this.issueSetUpHandlerCallbackWeakReference = new WeakReference<>(issueSetUpHandlerCallback);
    }

    /**
     * Installs PDF file on storage
     *
     * @param targetIssue the Issue to which the file belongs
     */
    void installPdfOnDevice(final Issue targetIssue) {
        // The background task works on a new Issue filled from targetIssue's JSON, not on
        // targetIssue itself.
        final Issue issue = new Issue();
        try {
            issue.fillObjectFromJSON(targetIssue.parseToJSON());
        } catch (JSONException exception) {
            // The exception is only reported, and the task below still runs with whatever fields
            // were filled.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
        Utils.executeTask(getBaseContext(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                File issueFolder = new File(issue.getLocalStoragePath());
                // Lists the PDFs already installed. list returns null when the folder does not
                // exist. The pending download ends in "_tmp", so it never matches ".pdf" here.
                String[] pdfFiles = issueFolder.list((dir, name) -> name.endsWith(".pdf"));
                if (pdfFiles != null && pdfFiles.length > 0) {
                    // Only the first PDF listed is deleted.
                    String oldPdfName = pdfFiles[0];
                    GenericFileUtils.deleteFileIfExists(issue.getLocalStoragePath(), oldPdfName);
                }

                // The temporary file is named pdfOriginalFileName plus "_tmp". For example,
                // "issue.pdf_tmp" becomes the file named by pdfName.
                renameTmpFile(issue.getLocalStoragePath(), issue.pdfName, issue.pdfOriginalFileName);
                // Removes the thumbCache subfolder and its contents once the PDF has been
                // replaced.
                GenericFileUtils.deleteFolderRecursively(issue.getLocalStoragePath() + "/thumbCache/");
                // When the content id is not in the map, this returns a new empty Issue, so the
                // fields copied below take that object's default values.
                Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);
                // For each optional part the issue has, that part's timestamp and issueTimestamp
                // come from the stored record. The saved JSON therefore keeps the stored values
                // for those parts. Several true flags set issueTimestamp to the same value.
                if (issue.hasIndexes) {
                    issue.indexesTimestamp = storedIssue.indexesTimestamp;
                    issue.issueTimestamp = storedIssue.issueTimestamp;
                }
                if (issue.hasEnrichment) {
                    issue.enrichmentTimestamp = storedIssue.enrichmentTimestamp;
                    issue.issueTimestamp = storedIssue.issueTimestamp;
                }
                if (issue.hasReflow) {
                    issue.reflowTimestamp = storedIssue.reflowTimestamp;
                    issue.issueTimestamp = storedIssue.issueTimestamp;
                }
                // Must run after the rename and timestamp merge, because it writes the JSON and
                // rebuilds LocalStorageManager's map from the disk.
                saveContentJson(issue);
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                    issueSetUpHandlerCallbackWeakReference.get().reportPdfInstallationComplete();
                }
            }
        });
    }

    /**
     * Installs the indexes file on storage
     *
     * @param targetIssue the Issue to which the file belongs
     */
    void installIndexesOnDevice(final Issue targetIssue) {
        final Issue issue = new Issue();
        try {
            issue.fillObjectFromJSON(targetIssue.parseToJSON());
        } catch (JSONException exception) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
        Utils.executeTask(getBaseContext(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // Fixed final name; LocalStorageManager.areIndexesDownloadedForIssue checks for
                // this same name. The temporary file is issue.indexesFileName plus "_tmp".
                String indexesFileName = "indexes.idx";
                GenericFileUtils.deleteFileIfExists(issue.getLocalStoragePath(), indexesFileName);

                renameTmpFile(issue.getLocalStoragePath(), indexesFileName, issue.indexesFileName);
                Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);
                // Unlike the PDF install, no PDF timestamp is carried over; only the enrichment
                // and reflow timestamps are.
                if (issue.hasEnrichment) {
                    issue.enrichmentTimestamp = storedIssue.enrichmentTimestamp;
                    issue.issueTimestamp = storedIssue.issueTimestamp;
                }
                if (issue.hasReflow) {
                    issue.reflowTimestamp = storedIssue.reflowTimestamp;
                    issue.issueTimestamp = storedIssue.issueTimestamp;
                }
                saveContentJson(issue);
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                    issueSetUpHandlerCallbackWeakReference.get().reportIndexesInstallationComplete();
                }
            }
        });
    }

    /**
     * Installs enrichment on storage
     *
     * @param targetIssue the Issue to which the file belongs
     */
    void installEnrichmentOnDevice(final Issue targetIssue) {
        final Issue issue = new Issue();
        try {
            issue.fillObjectFromJSON(targetIssue.parseToJSON());
        } catch (JSONException exception) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
        Utils.executeTask(getBaseContext(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                final String enrichmentFolder = String.format(Locale.US, "%s/%s",
                        issue.getLocalStoragePath(), "enrichment");
                // The whole previous enrichment folder is deleted before unzipping, so files from
                // an older enrichment do not stay next to the new ones.
                GenericFileUtils.deleteFolderRecursively(enrichmentFolder);

                //Renames tmp file and moves it to issue folder
                File enrichmentFile = renameTmpFile(issue.getLocalStoragePath(), issue.enrichmentFileName, issue.enrichmentFileName);

                //unzip enrichments file
                File enrichmentDirectory = new File(issue.getLocalStoragePath() +
                        File.separatorChar + "enrichment" + File.separatorChar);
                // Unpacks the archive into the enrichment subfolder of the issue folder.
                GenericFileUtils.unZipRecursive(enrichmentFile, enrichmentDirectory);

                // The archive is deleted after extraction, leaving only the unpacked folder, which
                // areEnrichmentDownloadedForIssue checks is non-empty.
                GenericFileUtils.deleteFileIfExists(issue.getLocalStoragePath(), issue.enrichmentFileName);
                Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);
                // Only the reflow timestamp and issueTimestamp are taken from the stored record
                // here.
                if (issue.hasReflow) {
                    issue.reflowTimestamp = storedIssue.reflowTimestamp;
                    issue.issueTimestamp = storedIssue.issueTimestamp;
                }
                saveContentJson(issue);
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                    issueSetUpHandlerCallbackWeakReference.get().reportEnrichmentInstallationComplete();
                }
            }
        });
    }

    /**
     * Installs reflow on storage
     *
     * @param finishedIssue the Issue to which the file belongs
     */
    void installReflowOnDevice(final Issue finishedIssue) {
        // Works directly on finishedIssue, with no JSON copy and no timestamps taken from the
        // stored record. The saved JSON holds finishedIssue's fields as they are when the task
        // runs.
        Utils.executeTask(getBaseContext(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                final String reflowFolder = String.format(Locale.US, "%s/%s",
                        finishedIssue.getLocalStoragePath(), "reflow");

                //Renames tmp file and moves it to issue folder
                File reflowFile = renameTmpFile(finishedIssue.getLocalStoragePath(),
                        finishedIssue.reflowFileName, finishedIssue.reflowFileName);
                // With no tmp file to rename, the final file is absent and the method stops before
                // deleting the installed reflow folder, unzipping or saving the JSON.
                if (!reflowFile.exists()) {
                    return null;
                }
                // The old reflow folder is removed only after the new archive is known to be
                // present.
                GenericFileUtils.deleteFolderRecursively(reflowFolder);

                //unzip reflow file
                File reflowDirectory = new File(finishedIssue.getLocalStoragePath() +
                        File.separatorChar + "reflow" + File.separatorChar);
                GenericFileUtils.unZipRecursive(reflowFile, reflowDirectory);

                // Deletes the archive once its contents are in the reflow subfolder.
                GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);
                saveContentJson(finishedIssue);
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                    issueSetUpHandlerCallbackWeakReference.get().reportReflowInstallationComplete();
                }
            }
        });
    }

    /**
     * Saves json object containing the information of an issue to external storage
     *
     * @param issue the Issue data
     */
    private void saveContentJson(Issue issue) {
        // Writes "<contentId>.json", encrypted, into the issue folder. The refresh then re-scans
        // every issue folder. An issue enters the map only if its folder name equals its contentId
        // and a PDF is present.
        GenericFileUtils.saveEncryptedDataInExternalStorage(issue.getLocalStoragePath(), (issue.contentId + ".json"), issue.parseToJSON().toString());
        localStorageManager.refreshStoredIssuesMap();
    }

    /**
     * Renames customized file from temp to final name
     *
     * @param filePath        the path of the file
     * @param finalFileName   the file name
     * @param customizedTmpFileName the base name of the tmp file, to which "_tmp" is appended
     */
    private File renameTmpFile(String filePath, String finalFileName, String customizedTmpFileName) {
        // The result of renameTo is not checked. The returned File points at the final name
        // whether or not the rename happened, which is why installReflowOnDevice tests exists().
        File tmpFile = new File(filePath, String.format(Locale.US, "%s_tmp", customizedTmpFileName));
        File finalFile = new File(filePath, finalFileName);
        tmpFile.renameTo(finalFile);
        return finalFile;
    }
}
