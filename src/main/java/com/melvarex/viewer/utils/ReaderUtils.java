package com.melvarex.viewer.utils;

import com.melvarex.utils.GenericFileUtils;

import java.io.IOException;

/**
 * File helpers of the viewer.
 */
public class ReaderUtils {

    private ReaderUtils() {
    }

    /**
     * Reads a text file of the issue folder in clear. A file holding JSON as it is (its first
     * non-blank character is '{' or '[') is returned unchanged; any other content is taken as the
     * app's encrypted text format and decrypted ({@link GenericFileUtils#decodeAndDecryptText}),
     * which gives "" when it does not decrypt.
     *
     * @param dirPathWithTrailingSlash the folder, ending with a separator
     * @throws IOException if the file is missing or cannot be read
     */
    public static String readClearDataFromLocalFile(String dirPathWithTrailingSlash, String fileName) throws IOException {
        String fileContent = GenericFileUtils.readFileFromExternalStorage(dirPathWithTrailingSlash + fileName);
        String trimmedContent = fileContent.trim();
        if (trimmedContent.startsWith("{") || trimmedContent.startsWith("[")) {
            return fileContent;
        }
        return GenericFileUtils.decodeAndDecryptText(trimmedContent);
    }
}
