package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Keeps one remote image (e.g. an issue cover to attach to a share) as a file in the app's cache
 * folder, so it can be handed to other apps through the FileProvider.
 * <p>
 * The file name is made of the URL's MD5 and the image timestamp, so a newer image of the same URL
 * is fetched again; the bitmap is written in the requested format. Unlike
 * {@code fcframework.helpers.ImageFetcher} (format taken from the URL, no timestamp, fixed name),
 * the file and its state are known before loading, which the share action needs.
 */
public class ImageFetcher {

    private static final String TAG = "ImageFetcher";
    private static final String IMAGES_FOLDER_NAME = "shared_images";

    private final Context context;
    private final String imageUrl;
    private final long imageTimestamp;
    private final Bitmap.CompressFormat compressFormat;
    private final File imageFile;

    public ImageFetcher(Context context, String imageUrl, long imageTimestamp, Bitmap.CompressFormat compressFormat) {
        this.context = context.getApplicationContext();
        this.imageUrl = imageUrl;
        this.imageTimestamp = imageTimestamp;
        this.compressFormat = compressFormat;
        // e.g. "<cache>/shared_images/<md5 of url>_1500.jpg"
        String fileName = String.format(Locale.US, "%s_%d%s", Utils.md5(String.valueOf(imageUrl)), imageTimestamp,
                getFileExtension(compressFormat));
        this.imageFile = new File(new File(this.context.getCacheDir(), IMAGES_FOLDER_NAME), fileName);
    }

    /**
     * True once the image file has been completely written.
     */
    public boolean isImageDownloaded() {
        return imageFile.exists();
    }

    public String getImageFilePath() {
        return imageFile.getPath();
    }

    /**
     * Downloads the image in the background and writes it to {@link #getImageFilePath()}. The file
     * appears only when complete (it is written under a temporary name, then renamed).
     */
    public void loadImage() {
        if (Utils.isEmptyString(imageUrl)) {
            return;
        }
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .apply(new RequestOptions().signature(new TimestampGlideSignature(imageTimestamp)))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d(TAG, "Image download failed: " + imageUrl);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        new Thread(() -> writeBitmapToFile(resource)).start();
                        return false;
                    }
                })
                .submit();
    }

    private void writeBitmapToFile(Bitmap bitmap) {
        File folder = imageFile.getParentFile();
        if (folder != null && !folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        File tmpFile = new File(imageFile.getPath() + "_tmp");
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
            bitmap.compress(compressFormat, 100, outputStream);
        } catch (IOException e) {
            android.util.Log.w(TAG, "Cannot write " + tmpFile, e);
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
            return;
        }
        if (!tmpFile.renameTo(imageFile)) {
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
        }
    }

    private static String getFileExtension(Bitmap.CompressFormat compressFormat) {
        if (compressFormat == Bitmap.CompressFormat.PNG) {
            return ".png";
        } else if (compressFormat == Bitmap.CompressFormat.JPEG) {
            return ".jpg";
        }
        return ".webp";
    }
}
