package com.melvarex.viewer.core;

/**
 * Background task base of the viewer (page thumbnails, in-issue search).
 * <p>
 * It is the platform {@link android.os.AsyncTask} under the viewer's package name: the viewer code
 * uses exactly that API ({@code THREAD_POOL_EXECUTOR}, {@code Status}, {@code getStatus()},
 * {@code executeOnExecutor}, {@code doInBackground}, {@code onPostExecute} on the main thread), so
 * nothing is re-implemented here. Tasks started with {@code THREAD_POOL_EXECUTOR} run in parallel
 * with the app's other tasks.
 *
 * @param <Params>   type of the parameters given to execute
 * @param <Progress> type of the progress units
 * @param <Result>   type of the result of the background computation
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
