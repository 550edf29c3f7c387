package com.melvarex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melvarex.myguitarmag.BuildConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers of the app, and its encrypted file format.
 *
 * <h3>Encrypted format</h3>
 * <ul>
 * <li>Cipher: AES-256 in GCM mode ({@code AES/GCM/NoPadding}), a random 12-byte IV per
 * encryption and a 128-bit authentication tag.</li>
 * <li>Key: SHA-256 of the UTF-8 bytes of the application id
 * ({@code BuildConfig.APPLICATION_ID}, "com.melvarex.myguitarmag"), i.e. 32 bytes.</li>
 * <li>Encrypted bytes: {@code IV (12 bytes) || ciphertext || tag (16 bytes)}.</li>
 * <li>Encrypted text (a String): the UTF-8 bytes of the text, encrypted as above, then Base64
 * (standard alphabet, with padding, no line breaks). This is the content of every encrypted text
 * file (private files such as "content_list", issue JSON files, RSS dumps) and of the paid content
 * the server sends ("_encrypt.html" reflow articles, paid RSS articles), read with
 * {@link #decodeAndDecryptText(String)}; the server side makes it with
 * {@link #encryptAndEncodeText(String)}.</li>
 * <li>Encrypted binary files (page thumbnails "thumbCache/&lt;i&gt;.bin"): the encrypted bytes as
 * they are, no Base64 ({@link #saveEncryptedBytesToFile(File, byte[])},
 * {@link #readEncryptedBytesFromFile(File)}).</li>
 * </ul>
 * Text is always UTF-8. Asynchronous reads and writes run one at a time, in call order, on one
 * background thread, and their callbacks run on the main thread.
 */
public class GenericFileUtils {

    private static final String TAG = "GenericFileUtils";

    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String KEY_DIGEST_ALGORITHM = "SHA-256";
    private static final int IV_LENGTH_BYTES = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static final int BUFFER_SIZE = 16 * 1024;

    private static final SecureRandom secureRandom = new SecureRandom();
    private static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    private static Handler mainHandler;

    private static SecretKey secretKey;

    private GenericFileUtils() {
    }

    // MARK: - Encryption

    /**
     * Encrypts the text and encodes the result in Base64 (see the class comment).
     */
    public static String encryptAndEncodeText(String text) {
        return Base64.encodeToString(encryptBytes(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text and decrypts it (see the class comment). Returns "" when the text is
     * empty, not Base64, or not encrypted with the app's key (the authentication fails).
     */
    public static String decodeAndDecryptText(String encodedText) {
        if (Utils.isEmptyString(encodedText)) {
            return "";
        }
        try {
            byte[] decryptedBytes = decryptBytes(Base64.decode(encodedText.trim(), Base64.DEFAULT));
            return decryptedBytes != null ? new String(decryptedBytes, StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException e) {
            android.util.Log.w(TAG, "Text is not Base64", e);
            return "";
        }
    }

    /**
     * Encrypts bytes: IV || ciphertext || tag.
     */
    public static byte[] encryptBytes(byte[] clearBytes) {
        byte[] iv = new byte[IV_LENGTH_BYTES];
        secureRandom.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherBytes = cipher.doFinal(clearBytes);
            byte[] encryptedBytes = new byte[IV_LENGTH_BYTES + cipherBytes.length];
            System.arraycopy(iv, 0, encryptedBytes, 0, IV_LENGTH_BYTES);
            System.arraycopy(cipherBytes, 0, encryptedBytes, IV_LENGTH_BYTES, cipherBytes.length);
            return encryptedBytes;
        } catch (GeneralSecurityException e) {
            // AES-GCM is part of every Android version the app supports and of the JDK.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts bytes made by {@link #encryptBytes(byte[])}; null when they are too short, altered
     * or made with another key.
     */
    public static byte[] decryptBytes(byte[] encryptedBytes) {
        if (encryptedBytes == null || encryptedBytes.length < IV_LENGTH_BYTES + TAG_LENGTH_BITS / 8) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(),
                    new GCMParameterSpec(TAG_LENGTH_BITS, encryptedBytes, 0, IV_LENGTH_BYTES));
            return cipher.doFinal(encryptedBytes, IV_LENGTH_BYTES, encryptedBytes.length - IV_LENGTH_BYTES);
        } catch (GeneralSecurityException e) {
            android.util.Log.w(TAG, "Cannot decrypt data", e);
            return null;
        }
    }

    private static synchronized SecretKey getSecretKey() {
        if (secretKey == null) {
            try {
                byte[] keyBytes = MessageDigest.getInstance(KEY_DIGEST_ALGORITHM)
                        .digest(BuildConfig.APPLICATION_ID.getBytes(StandardCharsets.UTF_8));
                secretKey = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return secretKey;
    }

    // MARK: - Private (internal) storage

    /**
     * Writes the text, encrypted, to the app's private file of that name. A failure is logged.
     */
    public static void saveEncryptedDataInPrivateStorage(Context context, String fileName, String data) {
        saveEncryptedData(new File(context.getFilesDir(), fileName), data);
    }

    /**
     * {@link #saveEncryptedDataInPrivateStorage} in the background; the callback (may be null) is
     * told the outcome on the main thread.
     */
    public static void saveEncryptedDataInPrivateStorageAsynchronously(Context context, String fileName, String data,
                                                                        SaveFileCallback saveFileCallback) {
        final File file = new File(context.getFilesDir(), fileName);
        runInBackground(() -> {
            boolean saved = saveEncryptedData(file, data);
            if (saveFileCallback != null) {
                postOnMainThread(() -> saveFileCallback.onDataSaved(saved));
            }
        });
    }

    /**
     * Reads and decrypts the app's private file of that name; "" if it is missing or unreadable.
     */
    public static String readEncryptedFileFromInternalStorage(Context context, String fileName) {
        return readEncryptedDataOrEmpty(new File(context.getFilesDir(), fileName));
    }

    /**
     * {@link #readEncryptedFileFromInternalStorage} in the background; the callback gets the text
     * ("" if missing or unreadable) on the main thread.
     */
    public static void readEncryptedFileFromInternalStorageAsynchronously(Context context, String fileName,
                                                                          ReadFileCallback readFileCallback) {
        final File file = new File(context.getFilesDir(), fileName);
        runInBackground(() -> {
            String data = readEncryptedDataOrEmpty(file);
            postOnMainThread(() -> readFileCallback.onReturnData(data));
        });
    }

    // MARK: - External storage (the app's folders on a storage volume)

    /**
     * Writes the text, encrypted, to folder/fileName, creating the folder. A failure is logged.
     */
    public static void saveEncryptedDataInExternalStorage(String folderPath, String fileName, String data) {
        saveEncryptedData(new File(folderPath, fileName), data);
    }

    /**
     * {@link #saveEncryptedDataInExternalStorage} in the background; the callback (may be null)
     * is told the outcome on the main thread. The context is not kept.
     */
    public static void saveEncryptedDataInExternalStorageAsynchronously(Context context, String folderPath, String fileName,
                                                                         String data, SaveFileCallback saveFileCallback) {
        final File file = new File(folderPath, fileName);
        runInBackground(() -> {
            boolean saved = saveEncryptedData(file, data);
            if (saveFileCallback != null) {
                postOnMainThread(() -> saveFileCallback.onDataSaved(saved));
            }
        });
    }

    /**
     * Reads and decrypts folder/fileName. An encrypted file that does not decrypt reads as "".
     *
     * @throws IOException if the file is missing or cannot be read
     */
    public static String readEncryptedFileFromExternalStorage(String folderPath, String fileName) throws IOException {
        return decodeAndDecryptText(readFileFromExternalStorage(folderPath, fileName));
    }

    /**
     * Reads a plain UTF-8 text file.
     *
     * @throws IOException if the file is missing or cannot be read
     */
    public static String readFileFromExternalStorage(String filePath) throws IOException {
        return new String(readBytes(new File(filePath)), StandardCharsets.UTF_8);
    }

    /**
     * Reads the plain UTF-8 text file folder/fileName.
     *
     * @throws IOException if the file is missing or cannot be read
     */
    public static String readFileFromExternalStorage(String folderPath, String fileName) throws IOException {
        return new String(readBytes(new File(folderPath, fileName)), StandardCharsets.UTF_8);
    }

    /**
     * Reads and decrypts a binary file made by {@link #saveEncryptedBytesToFile(File, byte[])}
     * (e.g. a page thumbnail); null if it is missing, unreadable or does not decrypt.
     */
    public static byte[] readEncryptedBytesFromFile(File file) {
        try {
            return decryptBytes(readBytes(file));
        } catch (IOException e) {
            android.util.Log.w(TAG, "Cannot read " + file, e);
            return null;
        }
    }

    /**
     * Writes bytes (e.g. a compressed page thumbnail) encrypted to the file, creating its folder;
     * the counterpart of {@link #readEncryptedBytesFromFile(File)}.
     *
     * @return false if the file could not be written
     */
    public static boolean saveEncryptedBytesToFile(File file, byte[] clearBytes) {
        return writeBytesAtomically(file, encryptBytes(clearBytes));
    }

    // MARK: - Files and folders

    /**
     * Deletes folder/fileName if it exists.
     */
    public static void deleteFileIfExists(String folderPath, String fileName) {
        File file = new File(folderPath, fileName);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Deletes the folder with everything in it (a trailing separator in the path is allowed).
     * Nothing happens if it does not exist.
     */
    public static void deleteFolderRecursively(String folderPath) {
        deleteRecursively(new File(folderPath));
    }

    /**
     * Extracts the archive into the destination folder, keeping the archive's folders (they are
     * created as needed). Entries that would land outside the destination are skipped. A missing
     * or unreadable archive is logged and leaves what was extracted so far.
     */
    public static void unZipRecursive(File zipFile, File destinationFolder) {
        try {
            String destinationPath = destinationFolder.getCanonicalPath() + File.separator;
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
                if (!destinationFolder.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    destinationFolder.mkdirs();
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    File entryFile = new File(destinationFolder, zipEntry.getName());
                    if (!entryFile.getCanonicalPath().startsWith(destinationPath)) {
                        android.util.Log.w(TAG, "Skipped zip entry outside the destination: " + zipEntry.getName());
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        //noinspection ResultOfMethodCallIgnored
                        entryFile.mkdirs();
                        continue;
                    }
                    File parentFolder = entryFile.getParentFile();
                    if (parentFolder != null && !parentFolder.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        parentFolder.mkdirs();
                    }
                    try (OutputStream outputStream = new FileOutputStream(entryFile)) {
                        int count;
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                    }
                }
            }
        } catch (IOException e) {
            android.util.Log.w(TAG, "Cannot unzip " + zipFile, e);
        }
    }

    /**
     * Moves the content of a folder into another one (merging with what is there; a file of the
     * same name is replaced), then removes the source folder. Works across storage volumes: what
     * cannot be renamed is copied, then deleted.
     *
     * @throws IOException if a file cannot be copied; what was moved before stays moved
     */
    public static void moveDirectory(File sourceFolder, File destinationFolder) throws IOException {
        if (!sourceFolder.isDirectory()) {
            throw new FileNotFoundException(sourceFolder + " is not a folder");
        }
        if (!destinationFolder.exists() && sourceFolder.renameTo(destinationFolder)) {
            return;
        }
        if (!destinationFolder.isDirectory() && !destinationFolder.mkdirs()) {
            throw new IOException("Cannot create " + destinationFolder);
        }
        File[] children = sourceFolder.listFiles();
        if (children != null) {
            for (File child : children) {
                File target = new File(destinationFolder, child.getName());
                if (child.isDirectory()) {
                    moveDirectory(child, target);
                } else {
                    moveFile(child, target);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        sourceFolder.delete();
    }

    // MARK: - Private

    private static void moveFile(File sourceFile, File destinationFile) throws IOException {
        if (destinationFile.exists()) {
            deleteRecursively(destinationFile);
        }
        if (sourceFile.renameTo(destinationFile)) {
            return;
        }
        try (InputStream inputStream = new FileInputStream(sourceFile);
             OutputStream outputStream = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            destinationFile.delete();
            throw e;
        }
        //noinspection ResultOfMethodCallIgnored
        sourceFile.delete();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private static boolean saveEncryptedData(File file, String data) {
        return writeBytesAtomically(file, encryptAndEncodeText(data).getBytes(StandardCharsets.UTF_8));
    }

    private static String readEncryptedDataOrEmpty(File file) {
        if (!file.exists()) {
            return "";
        }
        try {
            return decodeAndDecryptText(new String(readBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.w(TAG, "Cannot read " + file, e);
            return "";
        }
    }

    /**
     * Writes to a temporary file beside the target, then renames it, so a reader never sees a
     * half-written file.
     */
    private static boolean writeBytesAtomically(File file, byte[] bytes) {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("tmp_" + file.getName(), ".part", folder);
            try (OutputStream outputStream = new FileOutputStream(tmpFile)) {
                outputStream.write(bytes);
            }
            if (tmpFile.renameTo(file)) {
                return true;
            }
            throw new IOException("Cannot rename " + tmpFile + " to " + file);
        } catch (IOException e) {
            android.util.Log.w(TAG, "Cannot write " + file, e);
            if (tmpFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
            }
            return false;
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        }
    }

    private static void runInBackground(Runnable runnable) {
        fileExecutor.execute(runnable);
    }

    private static void postOnMainThread(Runnable runnable) {
        synchronized (GenericFileUtils.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }

    /**
     * Told on the main thread whether an asynchronous save succeeded.
     */
    public interface SaveFileCallback {
        void onDataSaved(boolean saved);
    }
}
