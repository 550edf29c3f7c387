/*
 * Builds page thumbnails for one reader view index off the main thread. loadBitmapForViewAtIndex
 * asks the shared ReaderDataHolder which page indices the view covers and, if there are any,
 * starts a LoadPageThumbTask. The task loads each page's encrypted thumbnail through Glide at
 * thumbWidth by an A4-ratio height, with memory and disk caching turned off. When a view covers
 * two pages, the task joins them side by side on a white canvas. Only a non-null result reaches
 * the callback, on the main thread.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.utils.CachedThumbnailCallback;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DocumentThumbnailFetcher extends ContextWrapper implements CachedThumbnailFetcher {

    public DocumentThumbnailFetcher(Context base) {
        super(base);
    }

    @Override
    public void loadBitmapForViewAtIndex(int viewIndex, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback) {
        // A view index that maps to no pages starts no task, so the callback is never called for
        // it.
        if (ReaderDataHolder.getReaderDataHolder().convertViewIndexToPageIndex(viewIndex).isEmpty()) {
            return;
        }
        // The thread pool executor lets several thumbnail tasks run at once instead of queueing on
        // AsyncTask's serial default.
        new LoadPageThumbTask(getBaseContext(), viewIndex, thumbWidth, cachedThumbnailCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoadPageThumbTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The context is held weakly so a queued or running task does not keep it alive.
         */
        private final WeakReference<Context> contextReference;
        private final int viewIndex;
        private final int thumbWidth;
        private final CachedThumbnailCallback cachedThumbnailCallback;

        private LoadPageThumbTask(Context context, int viewIndex, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback) {
            this.contextReference = new WeakReference<>(context);
            this.viewIndex = viewIndex;
            this.thumbWidth = thumbWidth;
            this.cachedThumbnailCallback = cachedThumbnailCallback;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();

            // The page mapping is read again on the background thread. An empty list ends the task
            // with null, which onPostExecute ignores.
            List<Integer> pageIndexList = readerDataHolder.convertViewIndexToPageIndex(viewIndex);
            if (pageIndexList.isEmpty()) {
                return null;
            }

            if (pageIndexList.size() == 1) {
                return getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0)));
            }

            // With two or more pages, only the first two are used, as left and right.
            return combineTwoImagesIntoOne(
                    getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0))),
                    getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(1)))
            );
        }

        @Nullable
        private Bitmap getBitmapForPath(String pathAtIndex) {
            // Once the context has been collected, no load is attempted and the page counts as
            // missing.
            if (contextReference.get() == null) {
                return null;
            }

            try {
                // page height to width ratio
                int thumbHeight = (int) (thumbWidth * GenericConst.ISO_A4_RATIO);
                // submit().get() blocks this background thread until Glide has decoded the bytes
                // read from the encrypted file.
                return Glide.with(contextReference.get().getApplicationContext())
                        .asBitmap()
                        .load(GenericFileUtils.readEncryptedBytesFromFile(new File(pathAtIndex)))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(new RequestOptions()
                                .override(
                                        thumbWidth,
                                        thumbHeight
                                )
                        )
                        .submit().get();
            } catch (ExecutionException | InterruptedException e) {
                // A failed or interrupted load is reported and then treated as a missing page by
                // returning null.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }

            return null;
        }

        @Nullable
        private Bitmap combineTwoImagesIntoOne(@Nullable Bitmap leftImage, @Nullable Bitmap rightImage) {
            // A missing side is replaced by a mutable RGB_565 copy of the other side wiped to
            // white. The spread keeps both halves the same size, and only when both are missing is
            // the result null.
            if (leftImage == null && rightImage != null) {
                leftImage = rightImage.copy(Bitmap.Config.RGB_565, true);
                leftImage.eraseColor(Color.WHITE);
            } else if (leftImage != null && rightImage == null) {
                rightImage = leftImage.copy(Bitmap.Config.RGB_565, true);
                rightImage.eraseColor(Color.WHITE);
            } else if (leftImage == null && rightImage == null) {
                return null;
            }

            float leftImageRatio = (float) leftImage.getHeight() / leftImage.getWidth();
            float rightImageRatio = (float) rightImage.getHeight() / rightImage.getWidth();

            // The width is the sum of both widths. The height is taken from whichever image has
            // the larger height-to-width ratio: 100×140 (1.4) and 100×120 (1.2) give a 200×140
            // bitmap.
            Bitmap targetBitmap = Bitmap.createBitmap(
                    leftImage.getWidth() + rightImage.getWidth(),
                    leftImageRatio > rightImageRatio ? leftImage.getHeight() : rightImage.getHeight(),
                    Bitmap.Config.RGB_565
            );

            Canvas canvas = new Canvas(targetBitmap);
            // The white fill shows below the shorter page, since both pages are drawn from the top
            // edge.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(leftImage, 0, 0, null);
            canvas.drawBitmap(rightImage, leftImage.getWidth(), 0, null);
            // Both source bitmaps are recycled once drawn, because only the combined bitmap is
            // returned.
            leftImage.recycle();
            rightImage.recycle();

            return targetBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread. A null result from any failure path is dropped silently.
            if (bitmap != null && cachedThumbnailCallback != null) {
                cachedThumbnailCallback.onBitmapLoaded(bitmap);
            }
        }

    }
}
