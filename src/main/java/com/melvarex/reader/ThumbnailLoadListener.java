/*
 * Listens to the Glide load of one RailwayItemView and hides that view's spinner once a thumbnail
 * drawable is ready. Both methods return false, so Glide still handles the target itself.
 */
package com.melvarex.reader;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ThumbnailLoadListener implements RequestListener<Drawable> {

    final RailwayItemView itemView;

    ThumbnailLoadListener(RailwayItemView itemView) {
        this.itemView = itemView;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e,
                                Object model,
                                Target<Drawable> target,
                                boolean isFirstResource) {
        // The spinner is left visible when a load fails.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable drawable,
                                   Object model,
                                   Target<Drawable> target,
                                   DataSource dataSource,
                                   boolean isFirstResource) {
        // Returning false afterwards lets Glide set the drawable on the image view with the
        // fade-in transition.
        if (itemView.thumbLoader.getVisibility() == View.VISIBLE) {
            itemView.thumbLoader.setVisibility(View.GONE);
        }
        return false;
    }
}
