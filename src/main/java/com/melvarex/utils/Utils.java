package com.melvarex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.R;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's static helpers.
 * <p>
 * {@code isEmptyString}, {@code openWebPageInBrowser}, {@code convertDpToPx} and
 * {@code executeTask} (with a {@link TaskDelegate}) come from
 * {@link com.melvarex.fcframework.helpers.Utils} and are reached through this class's name; this
 * class adds the network, hash, date/duration, layout and issue helpers.
 */
public class Utils extends com.melvarex.fcframework.helpers.Utils {

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    /**
     * Share of a grid column taken by an issue cover, as in IssuesVerticalRecyclerAdapter.
     */
    private static final double ISSUE_CELL_WIDTH_RATIO = 76.4 / 100;

    /**
     * Page thumbnails are served by the kiosk web service, next to fetchApplicationData.
     */
    private static final String PAGE_THUMBNAIL_URL_FORMAT = "%sfetchPageThumbnail?contentId=%s&pageIndex=%d&size=%s";
    private static final String PAGE_THUMBNAIL_SIZE_HD = "hd";
    private static final String PAGE_THUMBNAIL_SIZE_SMALL = "small";

    // MARK: - Network

    /**
     * True when a network connection is up (or being set up).
     */
    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    // MARK: - Hashes

    /**
     * MD5 of the UTF-8 text, as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        return hexDigest("MD5", text);
    }

    /**
     * SHA-1 of the UTF-8 text, as 40 lower-case hex digits.
     */
    public static String sha1(String text) {
        return hexDigest("SHA-1", text);
    }

    /**
     * HMAC-SHA256 of the UTF-8 data with the UTF-8 key, as 64 lower-case hex digits.
     */
    public static String HMAC(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
        return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hexDigest(String algorithm, String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            return toHex(messageDigest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-1 are always present on Android and on the JDK.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            stringBuilder.append(Character.forDigit((b >> 4) & 0xF, 16));
            stringBuilder.append(Character.forDigit(b & 0xF, 16));
        }
        return stringBuilder.toString();
    }

    // MARK: - Durations and dates

    /**
     * Formats a length in milliseconds as GenericConst.TIME_FORMAT_IN_MINUTES ("mm:ss") under one
     * hour, and as TIME_FORMAT_IN_HOURS ("HH:mm:ss") from one hour on. Hours are counted, not
     * taken as a time of day, so 25 hours gives "25:00:00". Negative lengths count as 0.
     */
    public static String milliSecondsToHourString(long milliSeconds) {
        long totalMillis = Math.max(0, milliSeconds);
        long hours = totalMillis / MILLIS_PER_HOUR;
        long minutes = (totalMillis % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE;
        long seconds = (totalMillis % MILLIS_PER_MINUTE) / MILLIS_PER_SECOND;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Reads an RSS {@code <duration>}: "HH:mm:ss", "mm:ss" or a plain number of seconds (the
     * forms podcast feeds use; hours may exceed 23). Returns the length in milliseconds, or 0 for
     * an empty or unreadable value.
     */
    public static long hourStringToMilliSeconds(String hourString) {
        if (isEmptyString(hourString)) {
            return 0;
        }
        String[] parts = hourString.trim().split(":");
        if (parts.length > 3) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String part : parts) {
                long value = Long.parseLong(part.trim());
                if (value < 0) {
                    return 0;
                }
                seconds = seconds * 60 + value;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * MILLIS_PER_SECOND;
    }

    /**
     * Position in milliseconds matching a seek bar progress in percent (0 to 100) of the given
     * length.
     */
    public static int progressToDuration(int progress, long durationMillis) {
        return (int) (durationMillis * progress / 100);
    }

    /**
     * Seek bar progress in percent (0 to 100) of a position in a length, both in milliseconds; 0
     * while the length is unknown.
     */
    public static int getProgressFromDuration(int positionMillis, int durationMillis) {
        if (durationMillis <= 0) {
            return 0;
        }
        return (int) Math.min(100, Math.max(0, (long) positionMillis * 100 / durationMillis));
    }

    /**
     * A timestamp in milliseconds as a date and time in the device's language, e.g.
     * "16 déc. 2024 14:05".
     */
    public static String timestampToDateString(long timestamp) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(timestamp));
    }

    /**
     * A server date in GenericConst.SOURCE_DATE_FORMAT ("yyyy-MM-dd") as a long date in the
     * device's language, e.g. "16 décembre 2024". A value in another form is returned as it is.
     */
    public static String formatDateString(String sourceDate) {
        if (isEmptyString(sourceDate)) {
            return "";
        }
        // Parsed and formatted in the same (default) time zone, so the day does not shift.
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US);
        try {
            Date date = sourceDateFormat.parse(sourceDate.trim());
            return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return sourceDate;
        }
    }

    // MARK: - Layout

    /**
     * Height of the theme's action bar in pixels (0 if the theme has none).
     */
    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Gap in pixels between the covers of an issue grid spanning the screen width: each cover is
     * 76.4 % of a column (IssuesVerticalRecyclerAdapter), and what is left is shared by the gaps on
     * both sides of and between the covers (columns + 1 gaps).
     */
    public static int computeSpacingForIssueGridView(Context context) {
        Resources resources = context.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int columnsCount = resources.getInteger(R.integer.number_of_columns_for_issues);
        int cellWidth = (int) ((screenWidth / columnsCount) * ISSUE_CELL_WIDTH_RATIO);
        return Math.max(0, (screenWidth - columnsCount * cellWidth) / (columnsCount + 1));
    }

    /**
     * The same colour 20 % darker (HSV value times 0.8), alpha kept.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    // MARK: - Screens

    /**
     * Closes the editor subscription dialog (tag GenericConst.EDITOR_SUBSCRIPTION_FRAGMENT_TAG),
     * whether the activity shows it or one of its fragments does (the "plus" section). Nothing
     * happens without an activity or without that dialog.
     */
    public static void closeEditorSubscriptionScreen(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        dismissDialogWithTag(activity.getSupportFragmentManager(), GenericConst.EDITOR_SUBSCRIPTION_FRAGMENT_TAG);
    }

    private static boolean dismissDialogWithTag(FragmentManager fragmentManager, String tag) {
        Fragment taggedFragment = fragmentManager.findFragmentByTag(tag);
        if (taggedFragment instanceof DialogFragment) {
            // Called from events that can arrive after the state was saved.
            ((DialogFragment) taggedFragment).dismissAllowingStateLoss();
            return true;
        }
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment.isAdded() && dismissDialogWithTag(fragment.getChildFragmentManager(), tag)) {
                return true;
            }
        }
        return false;
    }

    // MARK: - Issues

    /**
     * URL of the high-definition thumbnail of an issue page (0-based index), served by the kiosk
     * web service: {@code <server>fetchPageThumbnail?contentId=<id>&pageIndex=<index>&size=hd}.
     */
    public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return getThumbUrlForIssueAtPageIndex(issue, pageIndex, PAGE_THUMBNAIL_SIZE_HD);
    }

    /**
     * URL of the small thumbnail of an issue page (0-based index), served by the kiosk web
     * service: {@code <server>fetchPageThumbnail?contentId=<id>&pageIndex=<index>&size=small}.
     */
    public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return getThumbUrlForIssueAtPageIndex(issue, pageIndex, PAGE_THUMBNAIL_SIZE_SMALL);
    }

    private static String getThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex, String size) {
        return String.format(Locale.US, PAGE_THUMBNAIL_URL_FORMAT, getWebServiceBaseUrl(),
                android.net.Uri.encode(issue.contentId), pageIndex, size);
    }

    /**
     * "https://kiosk.example/api54/": the base of GenericConst.FETCH_APPLICATION_DATA_URL.
     */
    private static String getWebServiceBaseUrl() {
        String applicationDataUrl = GenericConst.FETCH_APPLICATION_DATA_URL;
        return applicationDataUrl.substring(0, applicationDataUrl.lastIndexOf('/') + 1);
    }
}
