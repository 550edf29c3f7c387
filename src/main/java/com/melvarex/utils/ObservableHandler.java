package com.melvarex.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * A Handler that can tell whether the runnable posted under an id is still pending.
 * <p>
 * Each id gets its own token, and the runnable is posted as it is with that token, so
 * {@code removeCallbacks(runnable)} still cancels it and {@link #hasActiveRunnable(int)} turns
 * false once it has run or been removed.
 */
public class ObservableHandler extends Handler {

    /**
     * Handler messages posted through post(Runnable…) carry what = 0; the token tells the ids apart.
     */
    private static final int RUNNABLE_MESSAGE_WHAT = 0;

    private final Map<Integer, Object> tokensById = new HashMap<>();

    public ObservableHandler(Looper looper) {
        super(looper);
    }

    /**
     * Posts the runnable to run after the delay, under the given id.
     */
    public boolean postDelayed(int id, long delayMillis, Runnable runnable) {
        return postAtTime(runnable, getTokenForId(id), SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * True while a runnable posted under this id has neither run nor been removed.
     */
    public boolean hasActiveRunnable(int id) {
        Object token;
        synchronized (tokensById) {
            token = tokensById.get(id);
        }
        return token != null && hasMessages(RUNNABLE_MESSAGE_WHAT, token);
    }

    /**
     * Removes every pending runnable and message of this handler, whatever its id.
     */
    public void removeCallbacks() {
        removeCallbacksAndMessages(null);
    }

    private Object getTokenForId(int id) {
        synchronized (tokensById) {
            Object token = tokensById.get(id);
            if (token == null) {
                token = new Object();
                tokensById.put(id, token);
            }
            return token;
        }
    }
}
