package com.melvarex.utils;

import com.melvarex.myguitarmag.BuildConfig;

/**
 * Debug logging that is written only in debug builds (BuildConfig.DEBUG), so release builds stay
 * silent.
 */
public class Log {

    private Log() {
    }

    /**
     * A null message (e.g. an exception's getMessage()) is logged as "null" instead of throwing.
     */
    public static void d(String tag, String message) {
        if (BuildConfig.DEBUG) {
            android.util.Log.d(tag, String.valueOf(message));
        }
    }
}
