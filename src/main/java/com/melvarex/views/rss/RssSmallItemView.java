package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

/**
 * Small article card of the RSS list: a square thumbnail with a lock when the article is locked,
 * beside the tag, the title, the author and the time. It is the root of
 * {@code R.layout.rss_feed_small_item_layout}; the list handles taps.
 */
public class RssSmallItemView extends MaterialCardView {

    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private TextView tagTextView;
    private TextView titleTextView;
    private TextView authorTextView;
    private TextView timeTextView;

    public RssSmallItemView(Context context) {
        super(context);
    }

    public RssSmallItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssSmallItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        tagTextView = findViewById(R.id.tag_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        authorTextView = findViewById(R.id.author_text_view);
        timeTextView = findViewById(R.id.time_text_view);
    }

    /**
     * Empty texts are hidden. The thumbnail load is posted so that its size override uses the
     * measured size; a recycled card shows the placeholder until its new image loads.
     */
    public void fillViewWithData(final RssWebItemViewAdapter rssWebItemViewAdapter) {
        setText(tagTextView, rssWebItemViewAdapter.tag);
        setText(titleTextView, rssWebItemViewAdapter.title);
        setText(authorTextView, buildAuthorLine(rssWebItemViewAdapter.author, rssWebItemViewAdapter.authorDescription));
        setText(timeTextView, rssWebItemViewAdapter.time);

        lockerImageView.setVisibility(rssWebItemViewAdapter.isLockVisible ? View.VISIBLE : View.GONE);

        post(() -> Glide.with(getContext().getApplicationContext())
                .load(rssWebItemViewAdapter.imageUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.square_placeholder)
                        .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                .into(thumbImageView));
    }

    /**
     * "author - description", or whichever of the two is not empty, or "" when both are.
     */
    static String buildAuthorLine(String author, String authorDescription) {
        if (Utils.isEmptyString(author)) {
            return Utils.isEmptyString(authorDescription) ? "" : authorDescription;
        }
        return Utils.isEmptyString(authorDescription) ? author : author + " - " + authorDescription;
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(Utils.isEmptyString(text) ? GONE : VISIBLE);
    }
}
