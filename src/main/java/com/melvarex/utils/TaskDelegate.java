package com.melvarex.utils;

/**
 * Work handed to {@link Utils#executeTask}: {@link #executeAsynchronously()} runs off the main
 * thread and its result is passed to {@link #executeOnCompletion(String)} on the main thread.
 * <p>
 * It is the framework's delegate under the app's package name, so
 * {@code com.melvarex.fcframework.helpers.Utils.executeTask} (inherited by {@link Utils}) runs it.
 */
public interface TaskDelegate extends com.melvarex.fcframework.helpers.Utils.TaskDelegate {
}
