/*
 * Fills one reusable link cell from a plain data holder. onFinishInflate looks up the icon, title
 * and description child views once; fillViewWithData then writes the holder's texts into them and
 * either starts a Glide icon load or cancels and empties the icon. The nested ViewHolder keeps the
 * typed cell so a RecyclerView adapter can bind it without casting. fillViewWithData needs
 * inflation to have run first, because the child fields are null until then.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

/**
 * One link of the "More" section: its icon beside its title and description. It is the root of
 * {@code R.layout.plus_link_layout}, made by PlusMenuRecyclerAdapter; PlusSectionView handles the
 * taps on the whole cell.
 */
public class PlusLinkView extends LinearLayout {

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public PlusLinkView(@NonNull Context context) {
        super(context);
    }

    public PlusLinkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusLinkView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These ids must exist in the inflated layout; a cell built in code without that layout
        // keeps all three fields null.
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    /**
     * An empty description is hidden. The cell is recycled, so a link without an icon clears the
     * icon a previous link left.
     */
    public void fillViewWithData(@NonNull PlusLinkViewAdapter plusLinkViewAdapter) {
        titleTextView.setText(plusLinkViewAdapter.title);
        descriptionTextView.setText(plusLinkViewAdapter.description);
        descriptionTextView.setVisibility(Utils.isEmptyString(plusLinkViewAdapter.description) ? View.GONE : View.VISIBLE);

        if (Utils.isEmptyString(plusLinkViewAdapter.iconURL)) {
            // Clearing cancels any load still pending for this view, so an earlier link's icon
            // arriving late cannot reappear on a cell that now has no icon.
            Glide.with(getContext().getApplicationContext()).clear(iconImageView);
            iconImageView.setImageDrawable(null);
            return;
        }

        // Loading into the same view replaces the cell's previous request; the placeholder stays
        // until the new icon arrives, and the application context keeps the request off the
        // activity's lifecycle.
        Glide.with(getContext().getApplicationContext())
                .load(plusLinkViewAdapter.iconURL)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions().placeholder(R.drawable.square_placeholder))
                .into(iconImageView);
    }

    /**
     * Plain mutable holder with no checks: null or empty description and icon URL take the hidden
     * and cleared paths in fillViewWithData.
     */
    public static class PlusLinkViewAdapter {
        public String title;
        public String description;
        public String iconURL;
    }

    public static class PlusLinkViewHolder extends RecyclerView.ViewHolder {

        private final PlusLinkView plusLinkView;

        public PlusLinkViewHolder(@NonNull PlusLinkView plusLinkView) {
            super(plusLinkView);
            this.plusLinkView = plusLinkView;
        }

        public PlusLinkView getPlusLinkView() {
            return plusLinkView;
        }
    }
}
