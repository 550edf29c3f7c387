package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services tasks: Tasks, the factory of already completed tasks.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * @return a task that completed successfully with the given result
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
