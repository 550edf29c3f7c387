/*
 * Lays out one railway entry by hand: a selection bar, a page thumbnail, a loading spinner centred
 * on the thumbnail, and a page number below it. onMeasure derives every size from the minimum
 * height the adapter sets. fillViewWithData applies the selection state, label and alignment, and
 * starts a deferred Glide load of the decrypted thumbnail. onLayout pushes the column left, right
 * or to the centre according to the stored alignment. ThumbnailLoadListener hides the spinner once
 * the image is ready.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class RailwayItemView extends ViewGroup {

    /**
     * Ratio of the view's minimum height to the base size used for widths in onMeasure.
     */
    private static final float VIEW_RATIO = 1.75f;

    private View selectionIndicatorView;
    private ImageView imageView;
    private TextView pageNumberTextView;
    /**
     * Package-private so ThumbnailLoadListener can hide the spinner.
     */
    ProgressBar thumbLoader;

    private ThumbnailAlignment thumbnailAlignment;

    public RailwayItemView(Context context) {
        super(context);
    }

    public RailwayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectionIndicatorView = findViewById(R.id.selection_indicator_view);
        imageView = findViewById(R.id.page_image_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        thumbLoader = findViewById(R.id.thumbLoader);
        // Centred until fillViewWithData supplies the real alignment.
        thumbnailAlignment = ThumbnailAlignment.CENTER;
    }

    public void fillViewWithData(RailwayItemViewAdapter railwayItemViewAdapter) {
        selectionIndicatorView.setVisibility(railwayItemViewAdapter.isSelected ? VISIBLE : GONE);
        // The spinner is shown again on every bind, because a recycled view may have hidden it for
        // an earlier page.
        thumbLoader.setVisibility(VISIBLE);
        // The load is posted rather than started inline, so it reads the image view's measured
        // size later instead of while the row is being bound. That size becomes Glide's override,
        // and the placeholder shows until the load finishes.
        post(() ->
                Glide.with(getContext().getApplicationContext())
                        .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayItemViewAdapter.thumbFilePath)))
                        .listener(new ThumbnailLoadListener(this))
                        .transition(GenericTransitionOptions.with(R.anim.fade_in))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.cover_placeholder)
                                .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                        .into(imageView)
        );
        pageNumberTextView.setText(getContext().getString(R.string.page_number, railwayItemViewAdapter.pageNumber));
        // Stored only; onLayout reads it the next time the view is laid out.
        thumbnailAlignment = railwayItemViewAdapter.thumbnailAlignment;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with a minimum height of 700: measuredHeight is 400, the image is 380 wide and
        // 380 times the A4 ratio tall, the extra width is 26 in portrait or 50 in landscape, and
        // the view is given 406 or 430 wide by 700 tall.
        int measuredHeight = (int) (getMinimumHeight() / VIEW_RATIO);
        int defaultImageHeight = getMinimumHeight();
        int defaultImageWidth = (int) (measuredHeight * 0.95);

        // The selection bar is as wide as the thumbnail and fixed at 3 dp tall.
        selectionIndicatorView.measure(
                MeasureSpec.makeMeasureSpec(defaultImageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 3), MeasureSpec.EXACTLY)
        );

        // page height to width ratio
        imageView.measure(
                MeasureSpec.makeMeasureSpec(defaultImageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (defaultImageWidth * GenericConst.ISO_A4_RATIO), MeasureSpec.EXACTLY)
        );

        // UNSPECIFIED lets the page label take its natural size, which onLayout then centres under
        // the image.
        pageNumberTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        thumbLoader.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22), MeasureSpec.EXACTLY)
        );

        // The extra width beyond the image is the gap between neighbouring items, and it is wider
        // in landscape.
        int additionalWidth = measuredHeight / 15;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            additionalWidth = measuredHeight / 8;
        }

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth() + additionalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(defaultImageHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Centred by default. TO_LEFT puts the column flush left and TO_RIGHT flush right, so
        // paired pages meet with no gap between them.
        int selectionIndicatorLeft = (width - imageView.getMeasuredWidth()) / 2;
        switch (thumbnailAlignment) {
            case TO_LEFT:
                selectionIndicatorLeft = 0;
                break;
            case TO_RIGHT:
                selectionIndicatorLeft = width - imageView.getMeasuredWidth();
                break;
        }

        int selectionIndicatorRight = selectionIndicatorLeft + imageView.getMeasuredWidth();

        // The bar starts one twentieth of the way down: at a height of 700, that is 35.
        int selectionIndicatorTop = 1 * height / 20;
        int selectionIndicatorBottom = selectionIndicatorTop + selectionIndicatorView.getMeasuredHeight();
        selectionIndicatorView.layout(
                selectionIndicatorLeft,
                selectionIndicatorTop,
                selectionIndicatorRight,
                selectionIndicatorBottom
        );

        // The image top is the bar's top offset added to the bar's bottom. With a top of 35 and a
        // 3 px bar, that gives 35 + 38 = 73.
        int imageViewTop = selectionIndicatorTop + selectionIndicatorView.getBottom();
        int imageViewLeft = selectionIndicatorLeft;
        int imageViewBottom = imageViewTop + imageView.getMeasuredHeight();
        int imageViewRight = selectionIndicatorRight;
        imageView.layout(imageViewLeft,
                imageViewTop,
                imageViewRight,
                imageViewBottom
        );

        // The spinner is centred on the image's measured bounds.
        int loaderLeft = imageViewLeft + imageView.getMeasuredWidth() / 2 - thumbLoader.getMeasuredWidth() / 2;
        int loaderTop = imageViewTop + imageView.getMeasuredHeight() / 2 - thumbLoader.getMeasuredHeight() / 2;
        int loaderRight = loaderLeft + thumbLoader.getMeasuredWidth();
        int loaderBottom = loaderTop + thumbLoader.getMeasuredHeight();
        thumbLoader.layout(loaderLeft, loaderTop, loaderRight, loaderBottom);

        // The label sits 10 dp below the image and is centred horizontally under it.
        int pageNumberTextTop = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int pageNumberTextLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumberTextView.getMeasuredWidth()) / 2;
        int pageNumberTextBottom = pageNumberTextTop + pageNumberTextView.getMeasuredHeight();
        int pageNumberTextRight = pageNumberTextLeft + pageNumberTextView.getMeasuredWidth();
        pageNumberTextView.layout(pageNumberTextLeft, pageNumberTextTop, pageNumberTextRight, pageNumberTextBottom);
    }

    /**
     * Set per page by RailwayFragment and read only in onLayout.
     */
    public enum ThumbnailAlignment {
        TO_LEFT,
        TO_RIGHT,
        CENTER
    }

    /**
     * Holds the row view already cast, so the adapter can bind without casting again.
     */
    public static class RailwayItemViewHolder extends RecyclerView.ViewHolder {

        private final RailwayItemView railwayItemView;

        public RailwayItemViewHolder(View view) {
            super(view);
            railwayItemView = (RailwayItemView) view;
        }

        public RailwayItemView getRailwayItemView() {
            return railwayItemView;
        }
    }

    /**
     * Plain data for one row, filled by RailwayFragment and consumed by fillViewWithData.
     */
    public static class RailwayItemViewAdapter {
        public String thumbFilePath;
        public boolean isSelected;
        public int pageNumber;
        public ThumbnailAlignment thumbnailAlignment;

    }
}
