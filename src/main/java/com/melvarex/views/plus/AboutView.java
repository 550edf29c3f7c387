package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

/**
 * The credits page ({@code about_view} of {@code R.layout.about_layout}): the editor's logo and
 * text, then the "developed by" text above the developer's label (signature) image. The layout's
 * own logo and text stay until replaced.
 */
public class AboutView extends LinearLayout {

    private ImageView logoImageView;
    private TextView editorTextView;
    private TextView developedByTextView;
    private ImageView labelIconImageView;

    public AboutView(@NonNull Context context) {
        super(context);
    }

    public AboutView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        logoImageView = findViewById(R.id.logo_image_view);
        editorTextView = findViewById(R.id.editor_text_view);
        developedByTextView = findViewById(R.id.developed_by_text_view);
        labelIconImageView = findViewById(R.id.label_icon_image_view);
    }

    /**
     * Loads the editor's logo; an empty URL keeps the layout's logo.
     */
    public void setLogoUrl(String logoUrl) {
        loadImage(logoUrl, logoImageView);
    }

    public void setEditorText(String editorText) {
        editorTextView.setText(editorText);
    }

    /**
     * Loads the developer's label image shown under the "developed by" text.
     */
    public void setLabelIconUrl(String labelIconUrl) {
        loadImage(labelIconUrl, labelIconImageView);
    }

    /**
     * Hides the "developed by" text with the label image under it.
     */
    public void hideDevelopedByTextView() {
        developedByTextView.setVisibility(View.GONE);
        labelIconImageView.setVisibility(View.GONE);
    }

    private void loadImage(String url, ImageView imageView) {
        if (Utils.isEmptyString(url)) {
            return;
        }

        Glide.with(getContext().getApplicationContext())
                .load(url)
                .listener(new ImageRequestListener(getContext()))
                // The image shown until then (the layout's) stays while loading and on failure.
                .apply(new RequestOptions().placeholder(imageView.getDrawable()))
                .into(imageView);
    }
}
