package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssFeedItemViewAdapter;

/**
 * News card of the home tab's RSS row: a thumbnail with a lock when the article is not
 * accessible, then the tag, the title and the time. It is the root of
 * {@code R.layout.overview_rss_feed_item_layout}; the row handles taps.
 * <p>
 * Its height is the room the row offers, at most its minimum height (the row's height, set by the
 * adapter), and its width follows from that height, so that on a phone the next card peeks in.
 */
public class RssFeedItemView extends MaterialCardView {

    /**
     * Card width over card height.
     */
    private static final double WIDTH_RATIO = 1.2;

    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private TextView tagTextView;
    private TextView titleTextView;
    private TextView timeTextView;

    public RssFeedItemView(Context context) {
        super(context);
    }

    public RssFeedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        tagTextView = findViewById(R.id.tag_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        timeTextView = findViewById(R.id.time_text_view);
    }

    /**
     * Shows the fields common to every item kind (the row passes web and audio items). An empty
     * tag is hidden. The thumbnail load is posted so that its size override uses the measured size;
     * a card recycled for another article shows the placeholder until it loads.
     */
    public void fillViewWithData(final RssFeedItemViewAdapter rssFeedItemViewAdapter) {
        tagTextView.setText(rssFeedItemViewAdapter.tag);
        tagTextView.setVisibility(Utils.isEmptyString(rssFeedItemViewAdapter.tag) ? GONE : VISIBLE);
        titleTextView.setText(rssFeedItemViewAdapter.title);
        timeTextView.setText(rssFeedItemViewAdapter.time);
        lockerImageView.setVisibility(rssFeedItemViewAdapter.isLockVisible ? View.VISIBLE : View.GONE);

        post(() -> Glide.with(getContext().getApplicationContext())
                .load(rssFeedItemViewAdapter.imageUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.square_placeholder)
                        .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                .into(thumbImageView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card takes the height the row offers (the row's height less the gaps above and
        // below the cards), capped by its minimum height (the row's full height). Measured
        // without a height limit, it takes its minimum height.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || (getMinimumHeight() > 0 && getMinimumHeight() < height)) {
            height = getMinimumHeight();
        }

        int width = (int) (height * WIDTH_RATIO);

        // The content keeps its layout; anything taller than the card is cut at the bottom.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public static class RssFeedItemViewHolder extends RecyclerView.ViewHolder {

        public final RssFeedItemView rssFeedItemView;

        public RssFeedItemViewHolder(RssFeedItemView rssFeedItemView) {
            super(rssFeedItemView);
            this.rssFeedItemView = rssFeedItemView;
        }
    }
}
