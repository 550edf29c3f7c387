package com.melvarex.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;

/**
 * Opens an issue stored on the device in the reader (ReaderActivity). The reader gets the
 * installed copy's folder, PDF name and PDF password, which parts are on the device, and the
 * caller's parameters (START_PAGE, PAGED_SEARCH_KEYWORDS, PAGED_SEARCH_LOOKUP_PAGES). Whether the
 * issue is read in full or as a preview is decided by the reader. Each opening is counted in the
 * "system_prefs" preferences (issue_read_count, last_issue_read_timestamp) for the rating
 * invitation. An issue not on the device is not opened.
 */
public class ReadIssueAction {

    private final Context context;

    public ReadIssueAction(Context context) {
        this.context = context;
    }

    public void execute(Issue issue) {
        execute(issue, null);
    }

    /**
     * @param readerParams extras handed to the reader as they are; may be null
     */
    public void execute(Issue issue, Bundle readerParams) {
        LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        if (issue == null || !localStorageManager.isIssueOnStorage(issue)) {
            return;
        }
        // The installed copy describes the files on the device.
        Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);

        Intent readerIntent = new Intent(context, ReaderActivity.class);
        if (readerParams != null) {
            readerIntent.putExtras(readerParams);
        }
        readerIntent.putExtra(GenericConst.CONTENT_ID, issue.contentId);
        readerIntent.putExtra(GenericConst.ID_FOR_PUBLISHER, issue.idForPublisher);
        readerIntent.putExtra(GenericConst.ISSUE_ROOT_DIR, storedIssue.getLocalStoragePath());
        readerIntent.putExtra(GenericConst.DOCUMENT_NAME, storedIssue.pdfName);
        readerIntent.putExtra(GenericConst.PDF_DECRYPTION_KEY, storedIssue.pdfDecryptionKey);
        readerIntent.putExtra(GenericConst.HAS_INDEXES, storedIssue.hasIndexes && localStorageManager.areIndexesDownloadedForIssue(storedIssue));
        readerIntent.putExtra(GenericConst.HAS_REFLOW, storedIssue.hasReflow && localStorageManager.isReflowDownloadedForIssue(storedIssue));
        readerIntent.putExtra(GenericConst.HAS_TABLE_OF_CONTENTS, issue.hasTableOfContents);
        readerIntent.putExtra(GenericConst.READER_SEARCH_ENABLED, true);
        readerIntent.putExtra(GenericConst.ISSUE_PRICE, SecureDataHandler.getSecureDataHandler().getPriceForProductId(issue.productId));
        if (!(context instanceof Activity)) {
            readerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        countIssueRead();
        context.startActivity(readerIntent);
    }

    private void countIssueRead() {
        SharedPreferences systemPrefs = context.getApplicationContext().getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE);
        systemPrefs.edit()
                .putInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, systemPrefs.getInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 0) + 1)
                .putLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, System.currentTimeMillis())
                .apply();
    }
}
