package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.WebserviceProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the stored data of issues on the device: asks the kiosk whether an issue changed since
 * the version stored in its folder and, if so, rewrites the folder's {@code <contentId>.json} with
 * the kiosk's data. Only the data is refreshed: the installed files stay as they are, and the part
 * timestamps and file names that describe them are kept, so they still tell which version of each
 * part is on the device.
 * <p>
 * Request: POST {@code <kiosk>/checkContentUpdate} with {@code contentIds} = the content id and
 * {@code contentTs} = the stored issueTimestamp (0 after a reset). Answer:
 * {@code {"currentTs": <ms>, "issues": [Issue JSON]}}, the issue being listed only when the kiosk's
 * issueTimestamp is newer.
 * <p>
 * {@link #refreshLocalIssueData(Issue)} waits for the answer, so it must run off the main thread
 * (the answer is delivered there).
 */
public class CheckContentUpdateManager extends ContextWrapper {

    static final String CHECK_CONTENT_UPDATE_URL = GenericConst.FETCH_APPLICATION_DATA_URL
            .replace("fetchApplicationData", "checkContentUpdate");

    /**
     * Longest wait for one answer; the proxy itself gives up after 30 s.
     */
    private static final long ANSWER_TIMEOUT_SECONDS = 40;

    /**
     * The callback of the request in progress, kept here because the proxy holds it weakly.
     */
    private WebserviceProxy.WebserviceProxyCallback pendingCallback;

    public CheckContentUpdateManager(Context base) {
        super(base);
    }

    /**
     * Checks one stored issue and rewrites its stored data when the kiosk has a newer version.
     * Blocks until the answer arrives; must not run on the main thread.
     *
     * @param storedIssue an issue read from its folder (LocalStorageManager)
     * @return true when the stored data was rewritten
     */
    public boolean refreshLocalIssueData(Issue storedIssue) {
        if (storedIssue == null || storedIssue.isNil()) {
            return false;
        }

        JSONObject answer = fetchUpdate(storedIssue);
        if (answer == null) {
            return false;
        }

        JSONArray issues = answer.optJSONArray(GenericConst.ISSUES);
        if (issues == null) {
            return false;
        }

        try {
            for (int i = 0; i < issues.length(); i++) {
                Issue kioskIssue = new Issue();
                kioskIssue.fillObjectFromJSON(issues.getJSONObject(i));
                if (!kioskIssue.equals(storedIssue) || kioskIssue.issueTimestamp <= storedIssue.issueTimestamp) {
                    continue;
                }
                keepInstalledPartsData(kioskIssue, storedIssue);
                GenericFileUtils.saveEncryptedDataInExternalStorage(storedIssue.getLocalStoragePath(),
                        storedIssue.contentId + ".json", kioskIssue.parseToJSON().toString());
                return true;
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        return false;
    }

    /**
     * The files on the device are not replaced here, so the fields naming them and the timestamps
     * of the installed parts keep the stored values.
     */
    private static void keepInstalledPartsData(Issue kioskIssue, Issue storedIssue) {
        kioskIssue.pdfName = storedIssue.pdfName;
        kioskIssue.hasIndexes = storedIssue.hasIndexes;
        kioskIssue.indexesTimestamp = storedIssue.indexesTimestamp;
        kioskIssue.hasEnrichment = storedIssue.hasEnrichment;
        kioskIssue.enrichmentTimestamp = storedIssue.enrichmentTimestamp;
        kioskIssue.hasReflow = storedIssue.hasReflow;
        kioskIssue.reflowTimestamp = storedIssue.reflowTimestamp;
    }

    /**
     * @return the kiosk's answer, or null on an error or when no answer came in time
     */
    private JSONObject fetchUpdate(Issue storedIssue) {
        final JSONObject[] answer = new JSONObject[1];
        final CountDownLatch answerLatch = new CountDownLatch(1);

        pendingCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
                answer[0] = jsonObject;
                answerLatch.countDown();
            }

            @Override
            public void onServiceError(int requestCode, JSONObject jsonObject) {
                answerLatch.countDown();
            }

            @Override
            public void onNetworkError(int requestCode, int responseCode) {
                answerLatch.countDown();
            }
        };

        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.CONTENT_IDS, storedIssue.contentId);
        parameters.put(GenericConst.CONTENTS_TS, String.valueOf(storedIssue.issueTimestamp));

        new WebserviceProxy.WebserviceProxyBuilder(getBaseContext(), CHECK_CONTENT_UPDATE_URL)
                .withParameters(parameters)
                .responseCallback(pendingCallback)
                .build()
                .callWebservice();

        try {
            if (!answerLatch.await(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            pendingCallback = null;
        }
        return answer[0];
    }
}
