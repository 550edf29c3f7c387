/*
 * Saves a JSON string through the app's encrypted private-storage helper, reads it back unchanged,
 * and checks that the bytes on disk do not show the plain text. It then damages one byte of the
 * file and also reads a name that was never saved, and both reads must give an empty string.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's encrypted private files, as the cached issue list and the bookmarks use them.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericFileUtilsTest {

    @Test
    public void encryptedFileReadsBackAndHidesItsText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The accented text checks that the round trip keeps characters outside ASCII.
        String data = "[{\"contentId\":\"c1\",\"issueName\":\"Blues été\"}]";
        GenericFileUtils.saveEncryptedDataInPrivateStorage(context, "content_list", data);

        assertEquals(data, GenericFileUtils.readEncryptedFileFromInternalStorage(context, "content_list"));
        // The helper stores the data under getFilesDir with the given name, so the raw bytes can
        // be read directly.
        File file = new File(context.getFilesDir(), "content_list");
        byte[] raw = Files.readAllBytes(file.toPath());
        assertFalse(new String(raw, StandardCharsets.UTF_8).contains("contentId"));

        // a damaged file, or none, reads as empty
        raw[raw.length / 2] ^= 0x55;
        // The middle byte is XORed with 0x55 and written back, so the file still exists but its
        // content is changed.
        Files.write(file.toPath(), raw);
        assertEquals("", GenericFileUtils.readEncryptedFileFromInternalStorage(context, "content_list"));
        assertEquals("", GenericFileUtils.readEncryptedFileFromInternalStorage(context, "missing_file"));
    }
}
