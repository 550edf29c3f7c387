package com.melvarex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvarex.model.GenericConst;

import java.util.concurrent.TimeUnit;

/**
 * Decides whether the user is invited to rate the application, and remembers that feedback was
 * given. It reads the private "system_prefs" preferences, which are cleared on the first run of each
 * new version, so the invitation comes back once per version:
 * <ul>
 * <li>{@code user_feedback_sent} (boolean): feedback was given (rating sent to the store page or a
 * message sent);</li>
 * <li>{@code issue_read_count} (int) and {@code last_issue_read_timestamp} (long, ms): the number of
 * issues opened in the reader and when the last one was, kept by the reader side.</li>
 * </ul>
 */
public class UserFeedbackManager {

    /**
     * Issues the user must have opened before the start-up popup invites a rating.
     */
    private static final int MIN_ISSUE_READ_COUNT = 3;

    /**
     * The popup is offered only to a user who read an issue within this delay.
     */
    private static final long MAX_DELAY_SINCE_LAST_READ_MS = TimeUnit.DAYS.toMillis(30);

    private final SharedPreferences sharedPreferences;

    public UserFeedbackManager(Context context) {
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * For the start-up rating popup: no feedback given yet, at least {@link #MIN_ISSUE_READ_COUNT}
     * issues read and the last one read recently.
     */
    public boolean isUserFeedbackAvailable() {
        if (isUserFeedbackSent()) {
            return false;
        }

        int issueReadCount = sharedPreferences.getInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 0);
        long lastIssueReadTimestamp = sharedPreferences.getLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, 0);

        return issueReadCount >= MIN_ISSUE_READ_COUNT
                && System.currentTimeMillis() - lastIssueReadTimestamp <= MAX_DELAY_SINCE_LAST_READ_MS;
    }

    /**
     * For the home-screen feedback module, which the kiosk places in the overview itself: shown as
     * long as no feedback was given.
     */
    public boolean isUserFeedbackV1Available() {
        return !isUserFeedbackSent();
    }

    public void setUserFeedbackSent() {
        sharedPreferences.edit().putBoolean(GenericConst.USER_FEEDBACK_SENT_PREF_NAME, true).apply();
    }

    private boolean isUserFeedbackSent() {
        return sharedPreferences.getBoolean(GenericConst.USER_FEEDBACK_SENT_PREF_NAME, false);
    }
}
