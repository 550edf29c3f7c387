/*
 * Returns a local file path for a remote image, reusing a file already at the target path and
 * otherwise downloading the image with Glide, scaling it and writing it there on a new thread. The
 * outcome goes to the callback: at once on the calling thread when the file exists, or later from
 * the writing thread or Glide's failure path. Glide's memory and disk caches are turned off, so
 * the saved file is the only copy kept.
 */
package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFetcher extends ContextWrapper {
    private static final String PNG_IMAGE_EXTENSION = ".png";
    private static final String JPEG_IMAGE_EXTENSION = ".jpg";

    public ImageFetcher(Context base) {
        super(base);
    }

//    TODO: lors d'une mise à jour, que faire ? (3ème paramètre sera le timestamp ?)

    /**
     * Charge une image.
     * Si le fichier existe déjà, simplement renvoyer le chemin.
     * Sinon, la télécharger et l'enregistrer.
     *
     * @param imageURL      Lien de l'image
     * @param rootFilePath  Chemin d'accueil du fichier
     * @param customFileName  Nom du fichier souhaité
     * @param callback      Fonction appelée lorsque l'image est entièrement traitée
     */
    public void loadImage(String imageURL, String rootFilePath, String customFileName, ImageFetcherCallback callback) {
        // The format follows the text after the last dot of the URL: banner.png gives PNG and a
        // .png file, while banner.webp, no dot, or a suffix such as .png?v=2 all give JPEG and a
        // .jpg file.
        int extensionIndex = imageURL.lastIndexOf('.');
        String fileExtension = extensionIndex >= 0 ? imageURL.substring(extensionIndex) : "";
        Bitmap.CompressFormat imageCompressionFormat;
        if (TextUtils.equals(fileExtension, PNG_IMAGE_EXTENSION)) {
            imageCompressionFormat = Bitmap.CompressFormat.PNG;
        } else {
            imageCompressionFormat = Bitmap.CompressFormat.JPEG;
        }
        final String filePath = String.format("%s/%s", rootFilePath,
                String.format("%s%s",
                        customFileName,
                        imageCompressionFormat == Bitmap.CompressFormat.PNG ? PNG_IMAGE_EXTENSION
                                : JPEG_IMAGE_EXTENSION));
        File imageFile = new File(filePath);
        // An existing file is reused as is; a failed write deletes its file, so only complete
        // files remain, and a new image needs a new folder name from the caller.
        if (imageFile.exists()) {
            // fichier déjà présent
            callback.onImageLoadedAtFilePath(filePath);
            return;
        }

        final Bitmap.CompressFormat compressFormat = imageCompressionFormat;

        // The target size is the smallest screen width in pixels, used for both width and height:
        // 360 dp at density 3 gives a 1080 by 1080 bound.
        final int imageWidth = Utils.convertDpToPx(getBaseContext(), getResources().getConfiguration().smallestScreenWidthDp);

        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageURL)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        callback.onImageLoadFailed();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Writing moves off Glide's callback onto a fresh thread, which then calls
                        // the callback itself.
                        Thread persistThread = new Thread(() -> {
                            File rootDirectory = new File(rootFilePath);
                            if (!rootDirectory.exists()) {
                                // Creates the folder and its parents on first use; the result is
                                // not checked, and a missing folder shows up as a write failure
                                // below.
                                rootDirectory.mkdirs();
                            }
                            try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(imageFile))) {
                                // Quality 100, which PNG ignores; a false return means nothing
                                // usable was written and is handled like an I/O error.
                                if (!resource.compress(compressFormat, 100, outStream)) {
                                    throw new IOException("Image not written: " + filePath);
                                }
                                outStream.flush();
                            } catch (IOException e) {
                                // A write failure removes any partial file, so it is not reused
                                // later, and reports a failed load.
                                e.printStackTrace();
                                imageFile.delete();
                                callback.onImageLoadFailed();
                                return;
                            }
                            callback.onImageLoadedAtFilePath(filePath);
                        });
                        persistThread.start();
                        return false;
                    }
                })
                .apply(new RequestOptions().override(imageWidth, imageWidth))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .submit();
    }

    public interface ImageFetcherCallback {
        void onImageLoadedAtFilePath(String filePath);

        void onImageLoadFailed();
    }
}
