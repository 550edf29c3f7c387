package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

/**
 * One page of the associated applications module: the application's icon beside its title and
 * description. It is the root of {@code R.layout.overview_associated_applications_item}, whose
 * LinearLayout attributes place the children; the page's owner handles taps on the whole view.
 */
public class AssociatedApplicationsItemView extends LinearLayout {

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public AssociatedApplicationsItemView(Context context) {
        super(context);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    /**
     * An empty description is hidden. The icon load is posted so that its size override uses the
     * measured size.
     */
    public void fillViewWithData(final AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter) {
        titleTextView.setText(associatedApplicationsItemViewAdapter.title);
        descriptionTextView.setText(associatedApplicationsItemViewAdapter.description);
        descriptionTextView.setVisibility(Utils.isEmptyString(associatedApplicationsItemViewAdapter.description) ? GONE : VISIBLE);

        if (Utils.isEmptyString(associatedApplicationsItemViewAdapter.iconURL)) {
            return;
        }

        post(() -> Glide.with(getContext().getApplicationContext())
                .load(associatedApplicationsItemViewAdapter.iconURL)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.square_placeholder)
                        .override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight()))
                .into(iconImageView));
    }

    public static class AssociatedApplicationsItemViewAdapter {
        public String title;
        public String description;
        public String iconURL;
    }
}
