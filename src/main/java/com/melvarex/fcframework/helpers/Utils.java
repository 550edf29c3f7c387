/*
 * Static helpers: a blank-string test, opening a URL in an external app, dp to pixel conversion,
 * and running a delegate's work on the thread pool with its result handed back unless the context
 * is gone.
 */
package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;

import java.lang.ref.WeakReference;

public class Utils {

    public static boolean isEmptyString(String string) {
        // True for null, empty or whitespace-only text and for the literal text null, which JSON
        // readers can produce for a null value.
        return TextUtils.isEmpty(string) || TextUtils.isEmpty(string.trim()) || TextUtils.equals(string, "null");
    }

    public static void openWebPageInBrowser(Context context, String urlString) {
        if (isEmptyString(urlString)) {
            return;
        }
        Uri url = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // Starting only when some app resolves the intent avoids ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static int convertDpToPx(Context context, int dp) {
        // The float result is truncated toward zero: 360 dp at density 2.75 gives 990 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()
        );
    }

    public static void executeTask(Context context, TaskDelegate taskDelegate) {
        // The pool executor lets tasks run in parallel instead of queuing on AsyncTask's serial
        // default.
        new Task(context, taskDelegate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * Classes supplémentaires
     */

    public interface TaskDelegate {
        String executeAsynchronously();
        void executeOnCompletion(String value);
    }

    private static class Task extends AsyncTask<Void, Void, String> {

        private final WeakReference<Context> contextReference;
        private final TaskDelegate taskDelegate;

        private Task(Context context, TaskDelegate taskDelegate) {
            this.contextReference = new WeakReference<>(context);
            this.taskDelegate = taskDelegate;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return taskDelegate != null ? taskDelegate.executeAsynchronously() : null;

        }

        @Override
        protected void onPostExecute(String value) {
            // The context is held weakly; once it has been collected, the result is dropped and
            // executeOnCompletion is not called.
            if (contextReference.get() == null) {
                return;
            }
            if (taskDelegate != null) {
                taskDelegate.executeOnCompletion(value);
            }
        }
    }
}
