/*
 * Shows one audio item of an RSS feed as a card. A title runs across the top, and below it is a
 * square thumbnail with an optional lock badge on its corner. A subtitle and a time sit beside the
 * thumbnail, and a play or pause button with a podcast icon and duration sits on the right.
 * fillViewWithData copies an adapter's fields into the children, loads the thumbnail with Glide,
 * and keeps the adapter and its callback for later taps. onMeasure derives the card height from
 * the title and the thumbnail, and onLayout positions every child from fixed dp margins.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

public class RssAudioItemView extends MaterialCardView {

    public interface RssAudioItemViewCallback {
        void onPlayButtonClicked(int index);
        void onPauseButtonClicked(int index);
    }

    /**
     * Data holder for one card. title, imageUrl, isLockVisible and time are inherited and are read
     * by fillViewWithData alongside these fields. isPlaying decides both which icon is shown and
     * which callback method a tap calls.
     */
    public static class RssAudioItemViewAdapter extends RssFeedItemViewAdapter {
        public String subTitle;
        public boolean isPlaying;
        public String duration;
        public RssAudioItemViewCallback rssAudioItemViewCallback;
    }

    private TextView titleTextView;
    private TextView subTitleTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private ImageView playImageView;
    private ImageView podcastImageView;
    private TextView durationTextView;
    private TextView timeTextView;

    private RssAudioItemViewAdapter rssAudioItemViewAdapter;
    /**
     * Weak so a recycled card does not keep its callback owner alive; it stays empty until
     * fillViewWithData, so taps before binding do nothing.
     */
    private WeakReference<RssAudioItemViewCallback> rssAudioItemViewCallbackWeakReference;

    public RssAudioItemView(Context context) {
        super(context);
    }

    public RssAudioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssAudioItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        subTitleTextView = findViewById(R.id.subtitle_text_view);
        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        playImageView = findViewById(R.id.play_image_view);
        playImageView.setOnClickListener(onClickListener);
        podcastImageView = findViewById(R.id.podcast_image_view);
        durationTextView = findViewById(R.id.duration_text_view);
        timeTextView = findViewById(R.id.time_text_view);

        rssAudioItemViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(RssAudioItemViewAdapter rssAudioItemViewAdapter) {
        // Kept so the click handler can read isPlaying as it was at the last bind; flipping
        // between play and pause needs a rebind with new data.
        this.rssAudioItemViewAdapter = rssAudioItemViewAdapter;

        titleTextView.setText(rssAudioItemViewAdapter.title);
        subTitleTextView.setText(rssAudioItemViewAdapter.subTitle);

        // Deferred with post so the override size is read from the thumbnail's measured dimensions
        // later, rather than at bind time when a new card may not have been measured yet. The
        // application context ties the request to the application rather than to an activity.
        post(() -> {
            Glide.with(getContext().getApplicationContext())
                    .load(rssAudioItemViewAdapter.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.square_placeholder)
                            .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                    .into(thumbImageView)
            ;
        });

        // This visibility also steers onMeasure and onLayout, which handle the lock badge only
        // while it is visible.
        if (rssAudioItemViewAdapter.isLockVisible) {
            lockerImageView.setVisibility(View.VISIBLE);
        } else {
            lockerImageView.setVisibility(View.GONE);
        }

        if (rssAudioItemViewAdapter.isPlaying) {
            playImageView.setImageResource(R.drawable.ic_rss_media_pause);
        } else {
            playImageView.setImageResource(R.drawable.ic_rss_media_play);
        }

        durationTextView.setText(rssAudioItemViewAdapter.duration);
        timeTextView.setText(rssAudioItemViewAdapter.time);

        // Replaced on every bind, so a recycled card reports to the callback of the data it last
        // showed.
        rssAudioItemViewCallbackWeakReference = new WeakReference<>(rssAudioItemViewAdapter.rssAudioItemViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       int compositeViewWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The title may use at most nine tenths of the card width and wraps to whatever height it
        // needs.
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(compositeViewWidth * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The thumbnail is a square three tenths of the width on each side; for a 1000 px card
        // that is 300 by 300 px.
        thumbImageView.measure(
                MeasureSpec.makeMeasureSpec(compositeViewWidth * 3 / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(compositeViewWidth * 3 / 10, MeasureSpec.EXACTLY)
        );

        if (lockerImageView.getVisibility() == View.VISIBLE) {
            lockerImageView.measure(
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.AT_MOST)
            );
        }

        playImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.AT_MOST)
        );

        podcastImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 25), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST)
        );

        durationTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The subtitle gets whatever width the thumbnail, the play button and 40 dp of margins
        // leave. At density 3, a 1000 px card gives 1000 - (300 + 135 + 120) = 445 px.
        int subTitleTextViewMaxWidth =
                compositeViewWidth
                        - (thumbImageView.getMeasuredWidth()
                        + playImageView.getMeasuredWidth()
                        + Utils.convertDpToPx(getContext(), 40));

        subTitleTextView.measure(
                MeasureSpec.makeMeasureSpec(subTitleTextViewMaxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        timeTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Only the title, the thumbnail and 40 dp count toward the height. The 40 dp covers 10 dp
        // above the title, 15 dp between the title and the thumbnail, and 15 dp below the
        // thumbnail. The subtitle, time and duration are not counted, so they have to fit within
        // that height.
        int compositeViewHeight =
                titleTextView.getMeasuredHeight()
                + thumbImageView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 40);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(compositeViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(compositeViewHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int compositeViewWidth = r - l;
        int compositeViewHeight = b - t;

        // Every left-aligned child starts 10 dp in from the card's left edge.
        int titleTextViewX = Utils.convertDpToPx(getContext(), 10);
        int titleTextViewY = Utils.convertDpToPx(getContext(), 10);
        int titleTextViewR = titleTextViewX + titleTextView.getMeasuredWidth();
        int titleTextViewB = titleTextViewY + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewX, titleTextViewY, titleTextViewR, titleTextViewB);

        int thumbImageViewX = Utils.convertDpToPx(getContext(), 10);
        int thumbImageViewY = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int thumbImageViewR = thumbImageViewX + thumbImageView.getMeasuredWidth();
        int thumbImageViewB = thumbImageViewY + thumbImageView.getMeasuredHeight();
        thumbImageView.layout(thumbImageViewX, thumbImageViewY, thumbImageViewR, thumbImageViewB);

        if (lockerImageView.getVisibility() == View.VISIBLE) {
            // The lock badge is pinned to the thumbnail's bottom-right corner, overlapping the
            // image.
            int lockerImageViewR = thumbImageView.getRight();
            int lockerImageViewX = lockerImageViewR - lockerImageView.getMeasuredWidth();
            int lockerImageViewB = thumbImageView.getBottom();
            int lockerImageViewY = lockerImageViewB - lockerImageView.getMeasuredHeight();
            lockerImageView.layout(lockerImageViewX, lockerImageViewY, lockerImageViewR, lockerImageViewB);
        }

        int subTitleTextViewX = thumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int subTitleTextViewY = thumbImageView.getTop();
        int subTitleTextViewR = subTitleTextViewX + subTitleTextView.getMeasuredWidth();
        int subTitleTextViewB = subTitleTextViewY + subTitleTextView.getMeasuredHeight();
        subTitleTextView.layout(subTitleTextViewX, subTitleTextViewY, subTitleTextViewR, subTitleTextViewB);

        // The play button sits 10 dp from the right edge and is centred vertically in the card.
        int playImageViewR = compositeViewWidth - Utils.convertDpToPx(getContext(), 10);
        int playImageViewX = playImageViewR - playImageView.getMeasuredWidth();
        int playImageViewY = (compositeViewHeight - playImageView.getMeasuredHeight()) / 2;
        int playImageViewB = playImageViewY + playImageView.getMeasuredHeight();
        playImageView.layout(playImageViewX, playImageViewY, playImageViewR, playImageViewB);

        // The podcast icon and the duration are each centred horizontally on the play button and
        // stacked directly below it with no gap.
        int podcastImageViewX =  playImageView.getLeft() + (playImageView.getMeasuredWidth() - podcastImageView.getMeasuredWidth()) / 2;
        int podcastImageViewY = playImageView.getBottom();
        int podcastImageViewR = podcastImageViewX + podcastImageView.getMeasuredWidth();
        int podcastImageViewB = podcastImageViewY + podcastImageView.getMeasuredHeight();
        podcastImageView.layout(podcastImageViewX, podcastImageViewY, podcastImageViewR, podcastImageViewB);

        int durationTextViewX =  playImageView.getLeft() + (playImageView.getMeasuredWidth() - durationTextView.getMeasuredWidth()) / 2;
        int durationTextViewY = podcastImageView.getBottom();
        int durationTextViewR = durationTextViewX + durationTextView.getMeasuredWidth();
        int durationTextViewB = durationTextViewY + durationTextView.getMeasuredHeight();
        durationTextView.layout(durationTextViewX, durationTextViewY, durationTextViewR, durationTextViewB);

        int timeTextViewX = subTitleTextView.getLeft();
        // The time sits 10 dp under the subtitle, aligned to its left edge, so it moves with the
        // subtitle's wrapped height.
        int timeTextViewY = subTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int timeTextViewR = timeTextViewX + timeTextView.getMeasuredWidth();
        int timeTextViewB = timeTextViewY + timeTextView.getMeasuredHeight();
        timeTextView.layout(timeTextViewX, timeTextViewY, timeTextViewR, timeTextViewB);
    }

    private final OnClickListener onClickListener = v -> {
        // The early return also covers taps before the first bind, because the reference is only
        // filled by fillViewWithData, which also sets the adapter read below.
        if (rssAudioItemViewCallbackWeakReference.get() == null) {
            return;
        }
        if (rssAudioItemViewAdapter.isPlaying) {
            // The index is read from the tag stored under view_tag_key, whose string form must
            // parse as an integer; that tag must be set on this card before a tap.
            rssAudioItemViewCallbackWeakReference.get().onPauseButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
        } else {
            rssAudioItemViewCallbackWeakReference.get().onPlayButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
        }
    };
}
