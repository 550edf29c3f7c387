/*
 * Builds the search-details header: a custom ViewGroup that finds its children after XML
 * inflation, then measures and places them by hand. It picks one of two arrangements from the
 * screen orientation. In portrait the cover is centred under a gradient strip of action-bar
 * height, with the name and a row of three equal-width buttons below it. In landscape the cover
 * sits left of centre and the name and stacked buttons sit to its right. fillViewWithData stores
 * the adapter, which later layout passes read for the triangle's corner, and starts the cover and
 * background image loads; details-button clicks reach the registered callback through a weak
 * reference.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.widget.AnimatedBackgroundView;
import com.melvarex.views.widget.TriangleView;

import java.lang.ref.WeakReference;

public class SearchDetailsHeaderView extends ViewGroup {
    /**
     * Dereferences the weak reference on each click; when no callback has been set, or the
     * callback object has been collected, get() returns null and the click is ignored.
     */
    private final View.OnClickListener onClickListener = v -> {
        if (this.searchDetailHeaderViewCallbackWeakReference.get() != null) {
            this.searchDetailHeaderViewCallbackWeakReference.get().onDetailsButtonPressed();
        }
    };
    private AnimatedBackgroundView animatedBackgroundView;
    private View gradientView;
    ImageView coverImageView;
    private TriangleView triangleView;
    private TextView coverNameTextView;
    private TextView previewButtonTextView;
    private TextView mainActionButtonTextView;
    private TextView detailsButtonTextView;
    private CoverLayerView coverLayerView;
    /**
     * Held weakly so the header does not keep its callback alive; onFinishInflate starts it as an
     * empty reference so the click listener never meets a null field.
     */
    private WeakReference<SearchDetailHeaderViewCallback> searchDetailHeaderViewCallbackWeakReference;
    private SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter;
    /**
     * Size this view reports from onMeasure; the layout helpers read these fields rather than the
     * bounds passed to onLayout.
     */
    private int measuredViewWidth;
    private int measuredViewHeight;

    public SearchDetailsHeaderView(Context context) {
        super(context);
    }

    public SearchDetailsHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up every child by id once inflation finishes, so all measure and layout code assumes
     * these ids exist in the inflated XML. The callback reference is reset to empty here, so a
     * callback must be registered with setSearchDetailHeaderViewCallback after inflation, not
     * before.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        animatedBackgroundView = findViewById(R.id.animated_background_view);
        gradientView = findViewById(R.id.gradient_view);
        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverNameTextView = findViewById(R.id.cover_text_view);
        previewButtonTextView = findViewById(R.id.preview_button);
        mainActionButtonTextView = findViewById(R.id.main_action_button);
        detailsButtonTextView = findViewById(R.id.details_button);
        detailsButtonTextView.setOnClickListener(onClickListener);

        coverLayerView = findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);

        searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Replaces any earlier callback; only a weak reference is kept, so the caller must hold the
     * callback itself for clicks to keep reaching it.
     */
    public void setSearchDetailHeaderViewCallback(SearchDetailHeaderViewCallback callback) {
        searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Must run before a layout pass that shows the triangle, because layoutTriangleView reads the
     * adapter stored here. The triangle is shown or hidden here, and the measure and layout code
     * then checks that state. The override size is read from coverImageView when the posted
     * runnable runs, and the signature built from coverTimestamp becomes part of Glide's cache key
     * for this image.
     */
    public void fillViewWithData(SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter) {
        this.searchDetailsHeaderViewAdapter = searchDetailsHeaderViewAdapter;

        triangleView.setVisibility(searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled ? View.VISIBLE : View.GONE);
        if (searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled) {
            triangleView.fillViewWithData(searchDetailsHeaderViewAdapter.triangleViewAdapter);
        }

        // The following part is a bit tricky since we need to resize the cover image view before
        // applying the image to it. Let's post the operation in order to be sure that the image is
        // never of a larger resolution than the ImageView itself, hence decreasing the possibility
        // of OOM
        post(() -> Glide
                .with(getContext().getApplicationContext())
                .load(searchDetailsHeaderViewAdapter.coverUrl)
                .listener(new RequestListener<Drawable>() {
                    // On failure, hands over to ImageRequestListener with the spare URL and
                    // timestamp and passes its result back to Glide, where true means the failure
                    // has been handled and the target is not notified.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return new ImageRequestListener(getContext())
                                .withImageView(coverImageView)
                                .withImageSpareUrl(searchDetailsHeaderViewAdapter.coverSpareUrl)
                                .withImageTimestamp(searchDetailsHeaderViewAdapter.coverTimestamp)
                                .onLoadFailed(e, model, target, isFirstResource);
                    }

                    // Returning false lets Glide go on to set the drawable into coverImageView;
                    // the outline provider switches to the view bounds only once an image has
                    // arrived.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                        .signature(new TimestampGlideSignature(searchDetailsHeaderViewAdapter.coverTimestamp)))
                .into(coverImageView));

        // The animated background gets the same URL, spare URL and timestamp as the cover load
        // above.
        animatedBackgroundView.animateImageWithUrl(searchDetailsHeaderViewAdapter.coverUrl,
                searchDetailsHeaderViewAdapter.coverSpareUrl,
                searchDetailsHeaderViewAdapter.coverTimestamp);

        coverNameTextView.setText(searchDetailsHeaderViewAdapter.coverName);
    }

    /**
     * These getters hand child views to callers, which set their content and click handling from
     * outside this class.
     */
    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public ImageView getCoverImageView() {
        return coverImageView;
    }

    public TextView getPreviewButtonTextView() {
        return previewButtonTextView;
    }

    public TextView getMainActionButtonTextView() {
        return mainActionButtonTextView;
    }

    /**
     * Only the size of the width spec is used and its mode is ignored; the height spec is not
     * read. Whichever orientation branch runs sets measuredViewHeight again, so the final height
     * comes from the child sizes measured there.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredViewHeight = (int) (measuredViewWidth * GenericConst.ISO_A4_RATIO);

        // The gradient strip spans the full width at action-bar height; the portrait layout puts
        // the cover's top at that same height, directly under the strip.
        gradientView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.getActionBarHeight(getContext()), MeasureSpec.EXACTLY));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            measureViewsForLandscape();
        } else {
            measureViewsForPortrait();
        }

        setMeasuredDimension(measuredViewWidth, measuredViewHeight);
    }

    /**
     * The cover width is the view width divided by GOLDEN_RATIO and its height is that width times
     * ISO_A4_RATIO. The cover overlay is measured to the same size so it can be laid exactly over
     * the cover.
     */
    private void measureViewsForPortrait() {
        // Take the golden ratio as a reference for the cover width
        int width = (int) (measuredViewWidth / GenericConst.GOLDEN_RATIO);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (width * GenericConst.ISO_A4_RATIO), MeasureSpec.EXACTLY));

        // The triangle is a square about 0.382 of the cover width, e.g. 152 px for a 400 px cover;
        // a hidden triangle is not measured at all.
        if (triangleView.getVisibility() == View.VISIBLE) {
            // Set the triangle width / height based on the width of the cover
            width = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            // On tablets, the following is equivalent to dividing the cover width by golden_ratio^3
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                width = (int) (width / GenericConst.GOLDEN_RATIO);
            }
            triangleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }

        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // The name may wrap but never exceeds the view width; the three buttons are first measured
        // at their natural size so makeButtonsSizeEqual can pick the widest.
        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        makeButtonsSizeEqual();

        // Matches the portrait layout exactly: gradient, cover, a half-name-height gap, the name,
        // another half-name gap, then the button row. The buttons' bottom edge is therefore the
        // view's bottom edge.
        measuredViewHeight = gradientView.getMeasuredHeight() + coverImageView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight() * 2 + mainActionButtonTextView.getMeasuredHeight();

        // The background stops halfway down the button row, e.g. a 1000 px view with 120 px
        // buttons gives a 940 px background, so the buttons straddle its lower edge.
        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight - mainActionButtonTextView.getMeasuredHeight() / 2, MeasureSpec.EXACTLY));
    }

    /**
     * Widens all three buttons to the widest of their last measured widths, e.g. 120, 180 and 150
     * px all become 180 px, and lets their heights be measured again freely. It relies on each
     * button having been measured just before.
     */
    private void makeButtonsSizeEqual() {
        int width = previewButtonTextView.getMeasuredWidth() < mainActionButtonTextView.getMeasuredWidth() ? mainActionButtonTextView.getMeasuredWidth() : previewButtonTextView.getMeasuredWidth();
        width = width < detailsButtonTextView.getMeasuredWidth() ? detailsButtonTextView.getMeasuredWidth() : width;

        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Sizes the cover from the display's pixel size rather than from the measure spec: 35 percent
     * of the display width, and 65 percent of its height or 61 percent on tablets. On a 2000 x
     * 1200 display that gives a 700 x 780 cover, or 700 x 732 on a tablet.
     */
    private void measureViewsForLandscape() {
        int width = 35 * getResources().getDisplayMetrics().widthPixels / 100;
        int height = 65 * getResources().getDisplayMetrics().heightPixels / 100;
        height = getResources().getBoolean(R.bool.deviceIsATablet) ? 61 * getResources().getDisplayMetrics().heightPixels / 100 : height;
        coverImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Same square as in portrait, about 0.382 of the cover width, cut to 80 percent on
        // tablets: a 700 px cover gives 267 px, or 213 px on a tablet.
        if (triangleView.getVisibility() == View.VISIBLE) {
            // Set the triangle width / height based on the width of the cover
            width = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            width = getResources().getBoolean(R.bool.deviceIsATablet) ? 8 * width / 10 : width;
            triangleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }

        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // The name is capped at half the view width because it shares the row with the cover.
        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A hidden preview button is not measured again here and adds nothing to the content
        // height below.
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Height of the text column to the right of the cover: the name plus the main and details
        // buttons plus 50dp, and the preview button plus another 10dp when it is visible.
        // layoutViewsForLandscape recomputes this same sum, so both places must change together.
        int overallContentHeight = coverNameTextView.getMeasuredHeight() + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            overallContentHeight += (previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10));
        }
        makeButtonsSizeEqual();

        // The view is 20 percent taller than the taller of the cover and the text column: a 780 px
        // cover against a 500 px column gives 936 px.
        if (coverImageView.getMeasuredHeight() > overallContentHeight) {
            measuredViewHeight = 12 * coverImageView.getMeasuredHeight() / 10;
        } else {
            measuredViewHeight = 12 * overallContentHeight / 10;
        }

        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight - mainActionButtonTextView.getMeasuredHeight() / 2, MeasureSpec.EXACTLY));
    }

    /**
     * Background and gradient are pinned to the top-left corner at their measured sizes. The other
     * children are placed by the branch for the current orientation, which must match the branch
     * onMeasure took.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());
        gradientView.layout(0, 0, gradientView.getMeasuredWidth(), gradientView.getMeasuredHeight());

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutViewsForLandscape();
        } else {
            layoutViewsForPortrait();
        }
    }

    /**
     * Centres the cover horizontally with its top at the action-bar height and lays the overlay
     * and triangle over it. The name and the button row are then stacked, each with a gap of half
     * the name's height above it.
     */
    private void layoutViewsForPortrait() {
        int coverImageViewLeft = (measuredViewWidth - coverImageView.getMeasuredWidth()) / 2;
        int coverImageViewTop = Utils.getActionBarHeight(getContext());
        int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
        int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);
        layoutTriangleView();
        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        int coverNameTextViewLeft = (measuredViewWidth - coverNameTextView.getMeasuredWidth()) / 2;
        int coverNameTextViewTop = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        int coverNameTextViewRight = coverNameTextViewLeft + coverNameTextView.getMeasuredWidth();
        int coverNameTextViewBottom = coverNameTextViewTop + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(coverNameTextViewLeft, coverNameTextViewTop, coverNameTextViewRight, coverNameTextViewBottom);

        int mainActionButtonTextViewLeft = (measuredViewWidth - mainActionButtonTextView.getMeasuredWidth()) / 2;
        // Without a preview, the main button's right edge stops 5dp left of the centre line; with
        // the details button 10dp to its right, the pair is centred as a group. E.g. on a 1080 px
        // view where 5dp is 15 px, the main button ends at 525 and the details button starts at
        // 555.
        if (previewButtonTextView.getVisibility() != View.VISIBLE) {
            mainActionButtonTextViewLeft = (measuredViewWidth / 2) - (mainActionButtonTextView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 5));
        }
        int mainActionButtonTextViewTop = coverNameTextView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        int mainActionButtonTextViewRight = mainActionButtonTextViewLeft + mainActionButtonTextView.getMeasuredWidth();
        int mainActionButtonTextViewBottom = mainActionButtonTextViewTop + mainActionButtonTextView.getMeasuredHeight();
        mainActionButtonTextView.layout(mainActionButtonTextViewLeft, mainActionButtonTextViewTop, mainActionButtonTextViewRight, mainActionButtonTextViewBottom);

        // The preview button sits 10dp left of the main button and the details button 10dp right
        // of it, both sharing the main button's top.
        int previewButtonTextViewRight = mainActionButtonTextView.getLeft() - Utils.convertDpToPx(getContext(), 10);
        int previewButtonTextViewLeft = previewButtonTextViewRight - previewButtonTextView.getMeasuredWidth();
        int previewButtonTextViewTop = mainActionButtonTextView.getTop();
        int previewButtonTextViewBottom = previewButtonTextViewTop + previewButtonTextView.getMeasuredHeight();
        previewButtonTextView.layout(previewButtonTextViewLeft, previewButtonTextViewTop, previewButtonTextViewRight, previewButtonTextViewBottom);

        int detailsButtonTextViewLeft = mainActionButtonTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int detailsButtonTextViewTop = mainActionButtonTextView.getTop();
        int detailsButtonTextViewRight = detailsButtonTextViewLeft + detailsButtonTextView.getMeasuredWidth();
        int detailsButtonTextViewBottom = detailsButtonTextViewTop + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(detailsButtonTextViewLeft, detailsButtonTextViewTop, detailsButtonTextViewRight, detailsButtonTextViewBottom);
    }

    /**
     * Puts the cover's right edge at about 0.382 of the view width and centres the cover
     * vertically, e.g. a 2000 x 936 view with a 700 x 780 cover gives left 63, right 763 and top
     * 78.
     */
    private void layoutViewsForLandscape() {
        int coverImageViewRight = (int) (measuredViewWidth * 0.381966011231047);
        int coverImageViewLeft = coverImageViewRight - coverImageView.getMeasuredWidth();
        int coverImageViewTop = (measuredViewHeight - coverImageView.getMeasuredHeight()) / 2;
        int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);
        layoutTriangleView();
        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        int overallContentHeight = coverNameTextView.getMeasuredHeight() + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            overallContentHeight += (previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10));
        }
        // The text column starts one twentieth of the view width to the right of the cover, 100 px
        // on a 2000 px view.
        int coverNameTextViewLeft = coverImageView.getRight() + (measuredViewWidth / 20);
        // Centres the column on a point about 0.382 of the way down the cover: with the numbers
        // above and a 500 px column, 78 + 297 - 250 gives a top of 125.
        int coverNameTextViewTop = coverImageView.getTop() + (int) (coverImageView.getMeasuredHeight() * 0.381966011231047) - (overallContentHeight / 2);
        // A column taller than 90 percent of the cover is instead centred in the whole view, e.g.
        // 720 px against 780 px (about 0.92) gives (936 - 720) / 2 = 108.
        if ((float) overallContentHeight / coverImageView.getMeasuredHeight() > 0.9) {
            coverNameTextViewTop = (measuredViewHeight - overallContentHeight) / 2;
        }
        int coverNameTextViewRight = coverNameTextViewLeft + coverNameTextView.getMeasuredWidth();
        int coverNameTextViewBottom = coverNameTextViewTop + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(coverNameTextViewLeft, coverNameTextViewTop, coverNameTextViewRight, coverNameTextViewBottom);

        // The preview button starts 25dp below the name and shares its left edge, as the main and
        // details buttons below it do.
        int previewButtonTextViewLeft = coverNameTextView.getLeft();
        int previewButtonTextViewTop = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
        int previewButtonTextViewRight = previewButtonTextViewLeft + previewButtonTextView.getMeasuredWidth();
        int previewButtonTextViewBottom = previewButtonTextViewTop + previewButtonTextView.getMeasuredHeight();
        previewButtonTextView.layout(previewButtonTextViewLeft, previewButtonTextViewTop, previewButtonTextViewRight, previewButtonTextViewBottom);

        int mainActionButtonTextViewLeft = coverNameTextView.getLeft();
        // Without a preview, the main button takes the preview's place 25dp below the name.
        int mainActionButtonTextViewTop = previewButtonTextView.getVisibility() == View.VISIBLE
                ? previewButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10)
                : coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
        int mainActionButtonTextViewRight = mainActionButtonTextViewLeft + mainActionButtonTextView.getMeasuredWidth();
        int mainActionButtonTextViewBottom = mainActionButtonTextViewTop + mainActionButtonTextView.getMeasuredHeight();
        mainActionButtonTextView.layout(mainActionButtonTextViewLeft, mainActionButtonTextViewTop, mainActionButtonTextViewRight, mainActionButtonTextViewBottom);

        // The details button always sits 10dp under the main button, wherever that one ended up.
        int detailsButtonTextViewLeft = coverNameTextView.getLeft();
        int detailsButtonTextViewTop = mainActionButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int detailsButtonTextViewRight = detailsButtonTextViewLeft + detailsButtonTextView.getMeasuredWidth();
        int detailsButtonTextViewBottom = detailsButtonTextViewTop + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(detailsButtonTextViewLeft, detailsButtonTextViewTop, detailsButtonTextViewRight, detailsButtonTextViewBottom);
    }

    /**
     * Lays the square triangle over the cover's top-right corner, or over its top-left corner when
     * the adapter's rotatedToLeft is set; nothing is placed while the triangle is hidden.
     */
    private void layoutTriangleView() {
        if (triangleView.getVisibility() == View.VISIBLE) {
            int triangleViewRight = coverImageView.getRight();
            int triangleViewLeft = triangleViewRight - triangleView.getMeasuredWidth();
            int triangleViewTop = coverImageView.getTop();
            int triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
            if (searchDetailsHeaderViewAdapter.triangleViewAdapter.rotatedToLeft) {
                triangleViewLeft = coverImageView.getLeft();
                triangleViewRight = triangleViewLeft + triangleView.getMeasuredWidth();
                triangleViewTop = coverImageView.getTop();
                triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
            }
            triangleView.layout(triangleViewLeft, triangleViewTop, triangleViewRight, triangleViewBottom);
        }
    }

    /**
     * Plain data passed to fillViewWithData; triangleViewAdapter starts non-null, so callers only
     * need to fill its fields.
     */
    public static class SearchDetailsHeaderViewAdapter {
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        public String coverName;
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
    }

    /**
     * Receives details-button clicks; the header holds it only weakly, so its owner must keep its
     * own reference.
     */
    public interface SearchDetailHeaderViewCallback {
        void onDetailsButtonPressed();
    }
}
