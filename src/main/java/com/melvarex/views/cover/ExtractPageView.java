/*
 * Shows a cover image that fills the view, with a label along its bottom edge on a full-width
 * background as tall as the text. The children are looked up in onFinishInflate, so the view must
 * be inflated from XML with those ids before loadCover, setExtractLabel or measurement run.
 * loadCover fetches the image with Glide, while onMeasure and onLayout place the three children by
 * hand.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class ExtractPageView extends ViewGroup {
    private ImageView imageView;
    private View textBackground;
    private TextView textView;

    public ExtractPageView(Context context) {
        super(context);
    }

    public ExtractPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtractPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = findViewById(R.id.image_view);
        textBackground = findViewById(R.id.text_background);
        textView = findViewById(R.id.text_view);
    }

    /**
     * Shows the placeholder first, then the thumbnailUrl image as a preview until the full cover
     * arrives and fades in. The decoded size is overridden to a square whose side is the device's
     * smallest screen width in pixels, whatever this view's size. Glide is given the application
     * context, so the request is not bound to an activity's lifecycle.
     */
    public void loadCover(String thumbnailUrl, String coverUrl) {
        int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        int coverWidth = Utils.convertDpToPx(getContext(), smallestScreenWidthDp);
        int coverHeight = Utils.convertDpToPx(getContext(), smallestScreenWidthDp);
        Glide.with(getContext().getApplicationContext())
                .load(coverUrl)
                .listener(new ImageRequestListener(getContext()))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverWidth, coverHeight))
                .thumbnail(Glide.with(getContext().getApplicationContext()).load(thumbnailUrl))
                .into(imageView);
    }

    public void setExtractLabel(String extractLabel) {
        textView.setText(extractLabel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Measured unconstrained so the label keeps its natural size; its height then sets the
        // height of the background strip.
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textBackground.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(textView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;

        int imageViewLeft = (r - l - imageView.getMeasuredWidth()) / 2;
        int imageViewTop = (height - imageView.getMeasuredHeight()) / 2;
        imageView.layout(imageViewLeft, imageViewTop, imageViewLeft + imageView.getMeasuredWidth(), imageViewTop + imageView.getMeasuredHeight());

        int textBackgroundLeft = 0;
        int textBackgroundTop = height - textBackground.getMeasuredHeight();
        textBackground.layout(textBackgroundLeft, textBackgroundTop, textBackgroundLeft + textBackground.getMeasuredWidth(), textBackgroundTop + textBackground.getMeasuredHeight());

        // Centred horizontally on the image and aligned to the bottom edge like the strip, e.g. a
        // 120 px label in a 400 px view gets left 140. A label wider than the view overhangs both
        // sides equally.
        int textViewLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - textView.getMeasuredWidth()) / 2;
        int textViewTop = height - textView.getMeasuredHeight();
        textView.layout(textViewLeft, textViewTop, textViewLeft + textView.getMeasuredWidth(), textViewTop + textView.getMeasuredHeight());
    }
}
