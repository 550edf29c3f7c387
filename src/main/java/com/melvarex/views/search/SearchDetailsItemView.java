/*
 * Builds one cell of the search-details list: a ViewGroup that sizes itself from its minimum width
 * and height and places a centred cover thumbnail above a centred title. fillViewWithData sets the
 * title at once and posts the thumbnail load, so the image is requested at the thumbnail's
 * measured size.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;

public class SearchDetailsItemView extends ViewGroup {
    private ImageView coverThumbImageView;
    private TextView titleTextView;

    public SearchDetailsItemView(Context context) {
        super(context);
    }

    public SearchDetailsItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coverThumbImageView = findViewById(R.id.cover_image_view);
        titleTextView = findViewById(R.id.title_text_view);
    }

    /**
     * The thumbnail's failure handling uses ImageRequestListener with only the image view, without
     * the spare URL or timestamp the header passes.
     */
    public void fillViewWithData(SearchDetailsItemViewAdapter searchDetailsItemViewAdapter) {
        // The following part is a bit tricky since we need to resize the cover image view before
        // applying the thumbnail to it. Let's post the operation in order to be sure that the image is
        // never of a larger resolution than the ImageView itself, hence decreasing the possibility
        // of OOM
        post(() -> Glide
                .with(getContext().getApplicationContext())
                .load(searchDetailsItemViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(coverThumbImageView))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverThumbImageView.getMeasuredWidth(), coverThumbImageView.getMeasuredHeight()))
                .into(coverThumbImageView));
        titleTextView.setText(searchDetailsItemViewAdapter.title);
    }

    /**
     * Both measure specs are ignored: the cell is always its minimum width and height. The title
     * is measured first because the thumbnail's height depends on it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getMinimumWidth();
        int height = getMinimumHeight();
        titleTextView.measure(MeasureSpec.makeMeasureSpec(85 * width / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Thumbnail is 85% of the width (a 300 px minimum width gives 255), as tall as the cell
        // leaves under the top margin and above the title laid out below it.
        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(85 * width / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, height - width / 10 - 3 * titleTextView.getMeasuredHeight() / 2), MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The thumbnail's top is a tenth of the width and the title sits half its height below the
     * thumbnail, which puts the title's bottom on the cell's bottom. E.g. width 300, height 400
     * and a 40 px title give a 310 px thumbnail from 30 to 340 and the title from 360 to 400.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int coverThumbImageViewLeft = (width - coverThumbImageView.getMeasuredWidth()) / 2;
        int coverThumbImageViewTop = width * 1 / 10;
        int coverThumbImageViewRight = coverThumbImageViewLeft + coverThumbImageView.getMeasuredWidth();
        int coverThumbImageViewBottom = coverThumbImageViewTop + coverThumbImageView.getMeasuredHeight();
        coverThumbImageView.layout(coverThumbImageViewLeft, coverThumbImageViewTop, coverThumbImageViewRight, coverThumbImageViewBottom);

        int titleTextViewLeft = (width - titleTextView.getMeasuredWidth()) / 2;
        int titleTextViewTop = coverThumbImageView.getBottom() + titleTextView.getMeasuredHeight() / 2;
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);
    }

    /**
     * Holder used by the list for one cell; it keeps the cell view in its own public itemView
     * field.
     */
    public static class SearchDetailItemViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public SearchDetailItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * Data for one cell: the title text and the cover URL handed to Glide.
     */
    public static class SearchDetailsItemViewAdapter {
        public String title;
        public String coverUrl;
    }
}
