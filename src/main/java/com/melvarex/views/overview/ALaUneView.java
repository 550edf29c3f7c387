/*
 * Builds a featured-cover card: a custom ViewGroup inflates a fixed set of children, and
 * fillViewWithData binds texts and the triangle badge before it posts a Glide load of the cover
 * with a spare-URL fallback and a placeholder thumbnail. onMeasure and onLayout then place every
 * child by hand. Both branch on the current orientation: portrait stacks title, cover, cover name
 * and a row of three buttons down the centre, while landscape puts the cover on the left and a
 * column of text and buttons to its right. The sizes computed in measure (measuredViewWidth,
 * measuredViewHeight and each child's measured size) are the shared state the layout methods read,
 * so measure must run before layout. Clicks on the details button reach a weakly held callback;
 * the other two buttons are exposed through getters for the caller to wire.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * Children are positioned manually rather than by a layout container, and each orientation branch
 * in onMeasure has a matching branch in onLayout that relies on the gaps and sizes it assumed.
 */
public class ALaUneView extends ViewGroup {

    /**
     * Held weakly so this view does not keep the callback's owner alive; the caller must hold its
     * own strong reference, or clicks silently stop reaching it.
     */
    private WeakReference<ALaUneViewCallback> aLaUneViewCallbackWeakReference;

    /**
     * Receives the string stored in this view's tag under R.string.view_tag_key when the details
     * button is clicked.
     */
    public interface ALaUneViewCallback {
        void onDetailsButtonPressed(String fullResourcePath);
    }

    /**
     * Plain data holder passed to fillViewWithData. triangleViewAdapter starts non-null so callers
     * can set its fields directly, and coverTimestamp drives the Glide cache signature of both
     * cover requests.
     */
    public static class ALaUneViewAdapter {
        public String rubricName, coverName, coverUrl, coverSpareUrl, placeHolderUrl;
        public long coverTimestamp;
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
    }

    private AnimatedBackgroundView animatedBackgroundView;
    private TextView titleTextView, coverNameTextView, previewButtonTextView,
            mainActionButtonTextView, detailsButtonTextView;

    ImageView coverImageView;
    private TriangleView triangleView;
    private CoverLayerView coverLayerView;
    /**
     * Set during onMeasure and read by the layout methods; measuredViewHeight is recomputed by
     * whichever orientation branch runs.
     */
    private int measuredViewWidth, measuredViewHeight;
    /**
     * Last adapter given to fillViewWithData; layoutTriangleView reads its rotatedToLeft flag.
     */
    private ALaUneViewAdapter aLaUneViewAdapter;

    public ALaUneView(Context context) {
        super(context);
        initView();
    }

    public ALaUneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ALaUneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Shared by all three constructors. Inflating with attachToRoot true makes the layout's views
     * children of this ViewGroup, so the findViewById lookups below search this view's own
     * subtree.
     */
    private void initView() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.overview_a_la_une_layout, this, true);
        animatedBackgroundView = findViewById(R.id.animated_background_view);
        titleTextView = findViewById(R.id.title_text_view);
        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverNameTextView = findViewById(R.id.cover_text_view);
        previewButtonTextView = findViewById(R.id.preview_button);
        mainActionButtonTextView = findViewById(R.id.main_action_button);
        detailsButtonTextView = findViewById(R.id.details_button);
        // Only the details button gets an internal listener; the preview and main-action buttons
        // are handed out through getters.
        detailsButtonTextView.setOnClickListener(onClickListener);
        coverLayerView = findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);

        // Starts as an empty reference so onClickListener can call get() and simply ignore clicks
        // until a callback is set.
        aLaUneViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback) {
        this.aLaUneViewCallbackWeakReference = new WeakReference<>(aLaUneViewCallback);
    }

    /**
     * Binds text and triangle state at once but defers image loading with post(), so the cover and
     * background start loading when the queued runnable runs.
     */
    public void fillViewWithData(final ALaUneViewAdapter aLaUneViewAdapter) {
        this.aLaUneViewAdapter = aLaUneViewAdapter;

        // GONE rather than INVISIBLE matters here: the measure and layout code checks for VISIBLE
        // and otherwise skips measuring and placing the triangle.
        triangleView.setVisibility(aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled ? View.VISIBLE : View.GONE);
        if (aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled)
            triangleView.fillViewWithData(aLaUneViewAdapter.triangleViewAdapter);
        titleTextView.setText(aLaUneViewAdapter.rubricName);
        coverNameTextView.setText(aLaUneViewAdapter.coverName);

        // Posting means coverImageView's measured width and height are read when the runnable
        // runs, not at bind time. Both requests pass those sizes to override(), so the image is
        // decoded at the size onMeasure gave the cover.
        post(() -> {
            // Loading through the application context ties the request to the application
            // lifecycle instead of the hosting screen's.
            Glide.with(getContext().getApplicationContext()).load(aLaUneViewAdapter.coverUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Failure handling is delegated to ImageRequestListener, configured
                            // with the spare URL and timestamp. Its return value goes straight
                            // back to Glide, where true tells Glide the failure was handled and
                            // stops Glide's own error handling.
                            return new ImageRequestListener(getContext())
                                    .withImageView(coverImageView)
                                    .withImageSpareUrl(aLaUneViewAdapter.coverSpareUrl)
                                    .withImageTimestamp(aLaUneViewAdapter.coverTimestamp)
                                    .onLoadFailed(e, model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Clips the cover's outline to its bounds once a real image is shown;
                            // returning false lets Glide still put the drawable into
                            // coverImageView.
                            coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                            return false;
                        }
                    })
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight()).signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp)))
                    .thumbnail(Glide.with(getContext().getApplicationContext()).load(aLaUneViewAdapter.placeHolderUrl).listener(new RequestListener<Drawable>() {
                        // Belongs to the thumbnail request for placeHolderUrl, which Glide shows
                        // while the main cover loads. A failure here is left to Glide's normal
                        // handling and does not affect the main cover request.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Same outline change as for the full cover, so the placeholder image
                            // is clipped the same way.
                            coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                            return false;
                        }
                    }).apply(new RequestOptions().override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight()).signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp))))
                    .into(coverImageView);
            // The background animation gets the same URL, spare URL and timestamp, so it follows
            // the same image as the cover.
            animatedBackgroundView.animateImageWithUrl(aLaUneViewAdapter.coverUrl, aLaUneViewAdapter.coverSpareUrl, aLaUneViewAdapter.coverTimestamp);
        });


    }

    /**
     * Getters hand out the child views so the caller can style or wire them; the view keeps using
     * the same instances.
     */
    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public ImageView getCoverImageView() {
        return coverImageView;
    }


    /**
     * The preview button's visibility is left to the caller, and both layout branches change their
     * button placement when it is not VISIBLE.
     */
    public TextView getPreviewButtonTextView() {
        return previewButtonTextView;
    }

    public TextView getMainActionButtonTextView() {
        return mainActionButtonTextView;
    }

    /**
     * Takes the width from the parent's spec whatever its mode, so an UNSPECIFIED spec of size 0
     * gives a zero-width card. The A4-based height set first is only a start value, because both
     * orientation branches overwrite measuredViewHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredViewHeight = (int) (measuredViewWidth * GenericConst.ISO_A4_RATIO);

        // onLayout reads the same configuration value, so measure and layout pick matching
        // branches.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            measureViewsForLandscape();
        } else {
            measureViewsForPortrait();
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Sizes every child for the stacked portrait layout and derives the card height from them. The
     * cover width is the view width divided by GenericConst.GOLDEN_RATIO, and its height keeps the
     * A4 proportion.
     */
    private void measureViewsForPortrait() {
        titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int coverMeasuredSize = (int) (measuredViewWidth / GenericConst.GOLDEN_RATIO);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverMeasuredSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (coverMeasuredSize * GenericConst.ISO_A4_RATIO), MeasureSpec.EXACTLY));
        if (triangleView.getVisibility() == View.VISIBLE) {
            // The triangle side is a fixed 0.381966 of the cover width, so a 400 px cover gives
            // (int) 152.79 = 152 px; tablets shrink it further by dividing by GOLDEN_RATIO.
            int triangleSize = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                triangleSize = (int) (triangleSize / GenericConst.GOLDEN_RATIO);
            }
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY));
        }
        // The cover layer gets exactly the cover's size so onLayout can lay it over the cover.
        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(9 * measuredViewWidth / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Buttons are first measured unconstrained to find each one's natural width, which
        // makeButtonsSizeEqual then needs.
        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        makeButtonsSizeEqual();

        // The height adds the exact gaps layoutViewsForPortrait leaves: half a title height above
        // and below the title, half a cover-name height above and below the name, and half a
        // button height below the button row. With title 40, cover 500, name 30 and button 48 px
        // this gives 80 + 500 + 60 + 72 = 712 px.
        measuredViewHeight = 2 * titleTextView.getMeasuredHeight() + coverImageView.getMeasuredHeight()
                + 2 * coverNameTextView.getMeasuredHeight() + 3 * mainActionButtonTextView.getMeasuredHeight() / 2;

        // The background is one button height shorter than the card, so the button row overhangs
        // it. In the example the background ends at 664 px while the buttons run from 640 to 688
        // px.
        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight - mainActionButtonTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * Measures all three buttons at the width of the widest, reading their current measured
     * widths, so callers must measure them first. Widths of 120, 200 and 150 px make all three 200
     * px wide, and heights are remeasured unconstrained at that width.
     */
    private void makeButtonsSizeEqual() {
        int equalPreferredButtonWidth = previewButtonTextView.getMeasuredWidth();
        if (equalPreferredButtonWidth < mainActionButtonTextView.getMeasuredWidth()) {
            equalPreferredButtonWidth = mainActionButtonTextView.getMeasuredWidth();
        }
        if (equalPreferredButtonWidth < detailsButtonTextView.getMeasuredWidth()) {
            equalPreferredButtonWidth = detailsButtonTextView.getMeasuredWidth();
        }

        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(equalPreferredButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(equalPreferredButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(equalPreferredButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private void measureViewsForLandscape() {
        // Capped at half the width. In layoutViewsForLandscape the title starts at about 0.432 of
        // the width (the cover edge at 0.382 plus a twentieth), so it ends within 0.932 of it.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth/2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Sizes the cover from the screen height rather than the view width: 80% of heightPixels
        // on phones and 61% on tablets. For example, 1000 px gives 800 or 610 px, and the width
        // follows by dividing by the A4 ratio.
        int coverMeasuredHeight = getResources().getDisplayMetrics().heightPixels * 80 / 100;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            coverMeasuredHeight = getResources().getDisplayMetrics().heightPixels * 61 / 100;
        }
        final int coverMeasuredWidth = (int) (coverMeasuredHeight / GenericConst.ISO_A4_RATIO);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverMeasuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverMeasuredHeight, MeasureSpec.EXACTLY));
        if (triangleView.getVisibility() == View.VISIBLE) {
            // Same base fraction as portrait, but tablets scale by 8/10 instead: a 400 px cover
            // gives 152 px, then 152 * 8 / 10 = 121 px.
            int triangleSize = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                triangleSize = triangleSize * 8 / 10;
            }
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY));
        }
        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The preview button is only measured while VISIBLE; makeButtonsSizeEqual below still
        // includes its last measured width.
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The 50 dp are the fixed gaps layoutViewsForLandscape inserts: 15 below the title, 25
        // above the first button and 10 above the details button. A visible preview button adds
        // its height and another 10 dp. layoutViewsForLandscape repeats this sum, so both must
        // change together.
        final int rightBlockHeight = titleTextView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight()
                + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50)
                + (previewButtonTextView.getVisibility() == View.VISIBLE ? previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10) : 0);

        makeButtonsSizeEqual();

        // The card is 20% taller than the taller of the cover and the right-hand column. For
        // example, an 800 px cover and a 500 px column give 800 * 12 / 10 = 960 px, leaving room
        // to centre the cover vertically.
        if (coverImageView.getMeasuredHeight() > rightBlockHeight) {
            measuredViewHeight = coverImageView.getMeasuredHeight() * 12 / 10;
        } else {
            measuredViewHeight = rightBlockHeight * 12 / 10;
        }
        // Unlike portrait, the background here covers the full card height.
        animatedBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));
    }

    /**
     * The background always sits at the top-left at its measured size; where everything else goes
     * depends on orientation.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutViewsForLandscape();
        } else {
            layoutViewsForPortrait();
        }
    }

    /**
     * Positions follow the gaps assumed in measureViewsForPortrait: each element is horizontally
     * centred and separated from the one above by half of a neighbour's height.
     */
    private void layoutViewsForPortrait() {
        final int titleTextViewLeft = (measuredViewWidth - titleTextView.getMeasuredWidth()) / 2;
        final int titleTextViewTop = titleTextView.getMeasuredHeight() / 2;
        final int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        final int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        final int coverImageViewLeft = (measuredViewWidth - coverImageView.getMeasuredWidth()) / 2;
        final int coverImageViewTop = titleTextView.getBottom() + titleTextView.getMeasuredHeight() / 2;
        final int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
        final int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

        // Must follow coverImageView.layout, because layoutTriangleView positions the triangle
        // from the cover's new edges.
        layoutTriangleView();

        coverLayerView.layout(
                coverImageView.getLeft(),
                coverImageView.getTop(),
                coverImageView.getRight(),
                coverImageView.getBottom()
        );

        // Gravity is set on every layout pass because the landscape branch sets CENTER_VERTICAL on
        // the same view.
        coverNameTextView.setGravity(Gravity.CENTER);
        final int coverNameTextViewLeft = (measuredViewWidth - coverNameTextView.getMeasuredWidth()) / 2;
        final int coverNameTextViewTop = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        final int coverNameTextViewRight = coverNameTextViewLeft + coverNameTextView.getMeasuredWidth();
        final int coverNameTextViewBottom = coverNameTextViewTop + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(coverNameTextViewLeft, coverNameTextViewTop, coverNameTextViewRight, coverNameTextViewBottom);

        int mainActionButtonLeft = (measuredViewWidth - mainActionButtonTextView.getMeasuredWidth()) / 2;
        // With the preview button hidden, the main button's right edge sits 5 dp left of centre,
        // so with the 10 dp gap before the details button the pair straddles the centre. On a 1080
        // px card where 5 dp is 15 px, the main button's right edge lands at 525 and the details
        // button's left edge at 555.
        if (previewButtonTextView.getVisibility() != View.VISIBLE) {
            mainActionButtonLeft = measuredViewWidth / 2 - (mainActionButtonTextView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 5));
        }
        int mainActionButtonTop = coverNameTextView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        int mainActionButtonRight = mainActionButtonLeft + mainActionButtonTextView.getMeasuredWidth();
        int mainActionButtonBottom = mainActionButtonTop + mainActionButtonTextView.getMeasuredHeight();
        mainActionButtonTextView.layout(mainActionButtonLeft, mainActionButtonTop, mainActionButtonRight, mainActionButtonBottom);

        // The preview button is laid out to the left of the main button whether or not it is
        // visible; when hidden it simply is not drawn.
        int previewButtonTop = mainActionButtonTextView.getTop();
        int previewButtonBottom = previewButtonTop + previewButtonTextView.getMeasuredHeight();
        int previewButtonRight = mainActionButtonTextView.getLeft() - Utils.convertDpToPx(getContext(), 10);
        int previewButtonLeft = previewButtonRight - previewButtonTextView.getMeasuredWidth();

        previewButtonTextView.layout(previewButtonLeft, previewButtonTop, previewButtonRight, previewButtonBottom);

        int detailsButtonLeft = mainActionButtonTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int detailsButtonTop = mainActionButtonTextView.getTop();
        int detailsButtonRight = detailsButtonLeft + detailsButtonTextView.getMeasuredWidth();
        int detailsButtonBottom = detailsButtonTop + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(detailsButtonLeft, detailsButtonTop, detailsButtonRight, detailsButtonBottom);
    }

    /**
     * The cover's right edge sits at 0.381966 of the width, and the cover is centred vertically in
     * measuredViewHeight. The text and buttons form a left-aligned column starting a twentieth of
     * the width past the cover.
     */
    private void layoutViewsForLandscape() {
        int coverImageViewRight = (int) (getMeasuredWidth() * 0.381966011231047);
        int coverImageViewLeft = coverImageViewRight - coverImageView.getMeasuredWidth();
        int coverImageViewTop = (measuredViewHeight - coverImageView.getMeasuredHeight()) / 2;
        int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();

        coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

        layoutTriangleView();
        coverLayerView.layout(
                coverImageView.getLeft(),
                coverImageView.getTop(),
                coverImageView.getRight(),
                coverImageView.getBottom()
        );
        // Must stay equal to rightBlockHeight in measureViewsForLandscape, since it is the column
        // height used to centre the column.
        int rightHalfHeight = titleTextView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight()
                + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 50);
        rightHalfHeight += previewButtonTextView.getVisibility() == View.VISIBLE ? previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10) : 0;

        final int titleTextViewLeft = coverImageView.getRight() + getMeasuredWidth() / 20;
        // Centres the column on a point 0.381966 of the cover height below the cover's top. When
        // the column exceeds 90% of the cover height it is centred in the whole card instead: with
        // an 800 px cover, a 760 px column gives 0.95, so the top becomes (960 - 760) / 2 = 100
        // px.
        int titleTextViewTop = coverImageView.getTop() + (int) (0.381966011231047 * coverImageView.getMeasuredHeight()) - rightHalfHeight / 2;
        if ((float) rightHalfHeight / coverImageView.getMeasuredHeight() > 0.9) {
            titleTextViewTop = (measuredViewHeight - rightHalfHeight) / 2;
        }
        final int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        final int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        coverNameTextView.setGravity(Gravity.CENTER_VERTICAL);
        final int coverNameTextViewLeft = titleTextView.getLeft();
        // This 15 dp gap is part of the 50 dp counted in rightHalfHeight.
        final int coverNameTextViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        final int coverNameTextViewRight = coverNameTextViewLeft + coverNameTextView.getMeasuredWidth();
        final int coverNameTextViewBottom = coverNameTextViewTop + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(coverNameTextViewLeft, coverNameTextViewTop, coverNameTextViewRight, coverNameTextViewBottom);

        // Placed even when hidden. The main button is stacked below the preview button, or takes
        // its place when it is hidden.
        final int previewButtonLeft = titleTextView.getLeft();
        final int previewButtonTop = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
        final int previewButtonRight = previewButtonLeft + previewButtonTextView.getMeasuredWidth();
        final int previewButtonBottom = previewButtonTop + previewButtonTextView.getMeasuredHeight();
        previewButtonTextView.layout(previewButtonLeft, previewButtonTop, previewButtonRight, previewButtonBottom);

        final int mainActionButtonLeft = titleTextView.getLeft();
        // When the preview button is hidden the main button reuses its 25 dp gap, so the column
        // matches the sum without the preview term.
        final int mainActionButtonTop = previewButtonTextView.getVisibility() == View.VISIBLE
                ? previewButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10)
                : coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
        final int mainActionButtonRight = mainActionButtonLeft + mainActionButtonTextView.getMeasuredWidth();
        final int mainActionButtonBottom = mainActionButtonTop + mainActionButtonTextView.getMeasuredHeight();
        mainActionButtonTextView.layout(mainActionButtonLeft, mainActionButtonTop, mainActionButtonRight, mainActionButtonBottom);

        final int detailsButtonLeft = titleTextView.getLeft();
        final int detailsButtonTop = mainActionButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        final int detailsButtonRight = detailsButtonLeft + detailsButtonTextView.getMeasuredWidth();
        final int detailsButtonBottom = detailsButtonTop + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(detailsButtonLeft, detailsButtonTop, detailsButtonRight, detailsButtonBottom);
    }

    /**
     * Pins the triangle to the cover's top-right corner, or to its top-left when rotatedToLeft is
     * set. The cover must already be laid out, and fillViewWithData must have stored an adapter
     * whenever the triangle is VISIBLE.
     */
    private void layoutTriangleView() {
        if (triangleView.getVisibility() == View.VISIBLE) {
            int triangleViewRight = coverImageView.getRight();
            final int triangleViewTop = coverImageView.getTop();
            int triangleViewLeft = triangleViewRight - triangleView.getMeasuredWidth();
            int triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
            if (aLaUneViewAdapter.triangleViewAdapter.rotatedToLeft) {
                triangleViewLeft = coverImageView.getLeft();
                triangleViewRight = triangleViewLeft + triangleView.getMeasuredWidth();
                triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
            }

            triangleView.layout(triangleViewLeft, triangleViewTop, triangleViewRight, triangleViewBottom);
        }
    }

    /**
     * Returns early when no callback is set or its referent has been collected. Otherwise the tag
     * stored under R.string.view_tag_key is passed on as the resource path, so whoever sets the
     * callback must also set that tag before clicks arrive.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (aLaUneViewCallbackWeakReference.get() == null) {
            return;
        }

        String fullResourcePath = getTag(R.string.view_tag_key).toString();
        aLaUneViewCallbackWeakReference.get().onDetailsButtonPressed(fullResourcePath);
    };
}
