package com.melvarex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

/**
 * Glide listener for remote images that have a spare URL.
 * <p>
 * When a load fails, the network is reachable and a spare URL other than the failed one was
 * given (even if a thumbnail is already shown), the same image view is loaded again from the spare URL (with the same
 * timestamp signature), and the failure is reported to Glide as handled. Otherwise Glide's own
 * failure handling runs. Successful loads are left to Glide.
 * <p>
 * The retry mirrors the one of AnimatedBackgroundView. It is posted on the image view, because
 * Glide forbids starting a load from inside a request callback.
 */
public class ImageRequestListener implements RequestListener<Drawable> {

    private static final String TAG = "ImageRequestListener";

    private final Context context;
    private WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(null);
    private String imageSpareUrl;
    private TimestampGlideSignature imageSignature;

    public ImageRequestListener(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The view the spare URL is loaded into. Without it there is no retry.
     */
    public ImageRequestListener withImageView(ImageView imageView) {
        this.imageViewWeakReference = new WeakReference<>(imageView);
        return this;
    }

    public ImageRequestListener withImageSpareUrl(String imageSpareUrl) {
        this.imageSpareUrl = imageSpareUrl;
        return this;
    }

    /**
     * The image's timestamp, applied as the retry's cache signature like the first load's.
     */
    public ImageRequestListener withImageTimestamp(long imageTimestamp) {
        this.imageSignature = new TimestampGlideSignature(imageTimestamp);
        return this;
    }

    /**
     * @return true when a spare load was started (Glide then leaves the view as it is), false
     * otherwise
     */
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        Log.d(TAG, String.format("Image load failed for %s: %s", model, e != null ? e.getMessage() : null));

        final ImageView imageView = imageViewWeakReference.get();
        final String spareUrl = imageSpareUrl;
        if (imageView == null || Utils.isEmptyString(spareUrl)
                || spareUrl.equals(String.valueOf(model)) || !Utils.isNetworkReachable(context)) {
            return false;
        }

        imageView.post(() -> {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(imageView.getDrawable());
            if (imageView.getMeasuredWidth() > 0 && imageView.getMeasuredHeight() > 0) {
                requestOptions = requestOptions.override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            }
            if (imageSignature != null) {
                requestOptions = requestOptions.signature(imageSignature);
            }
            // The spare load has no spare of its own, so a second failure ends there.
            Glide.with(context)
                    .load(spareUrl)
                    .listener(new ImageRequestListener(context))
                    .apply(requestOptions)
                    .into(imageView);
        });
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
