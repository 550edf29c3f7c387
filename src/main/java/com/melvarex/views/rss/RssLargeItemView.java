package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

/**
 * Large article card of the RSS list: a wide thumbnail with a lock when the article is locked,
 * then the tag, the title, the description, the author, the time and a comments button. It is the
 * root of {@code R.layout.rss_feed_large_item_layout}; the list handles taps on the card, the
 * comments button reports its own.
 */
public class RssLargeItemView extends MaterialCardView {

    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private TextView tagTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView authorTextView;
    private TextView timeTextView;
    private TextView commentsButton;

    public RssLargeItemView(Context context) {
        super(context);
    }

    public RssLargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssLargeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        tagTextView = findViewById(R.id.tag_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        authorTextView = findViewById(R.id.author_text_view);
        timeTextView = findViewById(R.id.time_text_view);
        commentsButton = findViewById(R.id.comments_button);
    }

    /**
     * The button carries the item position under view_tag_key, which the listener reads back to
     * know which item's comments to open.
     */
    public void setUpCommentsButton(int position, View.OnClickListener onClickListener) {
        commentsButton.setTag(R.string.view_tag_key, position);
        commentsButton.setOnClickListener(onClickListener);
    }

    /**
     * Empty texts are hidden. The comments button shows the comments label; it only reacts when
     * the item has a comments page, and is dimmed otherwise. The description's HTML markup is
     * rendered as plain styled text.
     */
    public void fillViewWithData(final RssWebItemViewAdapter rssWebItemViewAdapter) {
        setText(tagTextView, rssWebItemViewAdapter.tag);
        setText(titleTextView, rssWebItemViewAdapter.title);
        setText(authorTextView, RssSmallItemView.buildAuthorLine(rssWebItemViewAdapter.author, rssWebItemViewAdapter.authorDescription));
        setText(timeTextView, rssWebItemViewAdapter.time);

        if (Utils.isEmptyString(rssWebItemViewAdapter.description)) {
            descriptionTextView.setVisibility(GONE);
        } else {
            descriptionTextView.setText(HtmlCompat.fromHtml(rssWebItemViewAdapter.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());
            descriptionTextView.setVisibility(VISIBLE);
        }

        setText(commentsButton, rssWebItemViewAdapter.comments);
        commentsButton.setEnabled(rssWebItemViewAdapter.areCommentsClickable);
        commentsButton.setAlpha(rssWebItemViewAdapter.areCommentsClickable ? 1.0f : 0.5f);

        lockerImageView.setVisibility(rssWebItemViewAdapter.isLockVisible ? View.VISIBLE : View.GONE);

        // Posted so that the size override uses the measured thumbnail size; a recycled card shows
        // the placeholder until its new image loads.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(rssWebItemViewAdapter.imageUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.square_placeholder)
                        .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                .into(thumbImageView));
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(Utils.isEmptyString(text) ? GONE : VISIBLE);
    }
}
