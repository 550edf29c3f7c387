package com.melvarex.helpers;

import android.webkit.URLUtil;

import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file at a time with a plain GET (table-of-contents files, offline RSS articles)
 * into a given folder, under the name {@link URLUtil#guessFileName(String, String, String)} gives
 * for the URL, so a caller can re-open the last downloaded copy by that name when a new download
 * fails. The body is written to a "_part" file first and renamed only once complete, so a failed
 * download leaves the previous copy untouched.
 * <p>
 * The result is reported on the main thread to the callback set at that time, which may be set
 * after {@link #loadFileAtUrl(String, String)} was called. The callback is held strongly, because
 * callers pass anonymous callbacks that nothing else keeps.
 */
public class FileLoader {

    /**
     * Result of a download.
     */
    public interface FileLoaderCallback {

        /**
         * @param filePath the absolute path of the downloaded file
         */
        void onFileLoaded(String filePath);

        void onFileLoadFailed();
    }

    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 60000;
    private static final String PART_FILE_SUFFIX = "_part";

    private FileLoaderCallback fileLoaderCallback;

    public void setFileLoaderCallback(FileLoaderCallback fileLoaderCallback) {
        this.fileLoaderCallback = fileLoaderCallback;
    }

    /**
     * Downloads the file in the background into destinationFolder (created when missing), then
     * calls back on the main thread. An empty URL fails.
     */
    public void loadFileAtUrl(final String fileUrl, final String destinationFolder) {
        Utils.executeTask(GenericMagDataHolder.getSharedInstance(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                if (Utils.isEmptyString(fileUrl)) {
                    return null;
                }
                try {
                    return downloadFile(fileUrl, destinationFolder);
                } catch (IOException e) {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                    return null;
                }
            }

            @Override
            public void executeOnCompletion(String filePath) {
                if (fileLoaderCallback == null) {
                    return;
                }
                if (filePath == null) {
                    fileLoaderCallback.onFileLoadFailed();
                } else {
                    fileLoaderCallback.onFileLoaded(filePath);
                }
            }
        });
    }

    /**
     * @return the path of the complete file
     * @throws IOException on a connection error or an HTTP status other than 200
     */
    private String downloadFile(String fileUrl, String destinationFolder) throws IOException {
        File folder = new File(destinationFolder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder " + destinationFolder);
        }

        File destinationFile = new File(folder, URLUtil.guessFileName(fileUrl, null, null));
        File partFile = new File(folder, destinationFile.getName() + PART_FILE_SUFFIX);

        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);

        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + fileUrl);
            }

            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            partFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }

        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        if (!partFile.renameTo(destinationFile)) {
            partFile.delete();
            throw new IOException("Cannot rename " + partFile.getPath());
        }

        return destinationFile.getAbsolutePath();
    }
}
