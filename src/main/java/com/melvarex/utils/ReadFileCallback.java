package com.melvarex.utils;

/**
 * Receives the contents of a file read in the background. Called on the main thread; an empty
 * string means the file was missing or could not be read.
 */
public interface ReadFileCallback {

    void onReturnData(String data);
}
