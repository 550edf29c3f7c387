package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TriangleView;

/**
 * Cover cell of the issue lists and grids (rubric grid, search results, library, the horizontal
 * cover rows): a cover image with its corner {@link TriangleView} and its {@link CoverLayerView}
 * (download state, {@link CoverSize#NORMAL}), and the title on one line below it.
 * <p>
 * It is the root of {@code issue_cover_layout}. Like {@link ShortcutCoverView}, with which it
 * shares the rows, its size comes from the minimum width and height set by the list adapter: the
 * cover is 92% of the width with the cover ratio, and sits 9 dp above the title, which is aligned
 * to the bottom. In a grid ({@link #setContentCentered(boolean)}) the cell takes the width offered
 * by the grid and the cover column is centred in it.
 */
public class IssueCoverView extends ViewGroup {

    private ImageView coverImageView;
    private TriangleView triangleView;
    private CoverLayerView coverLayerView;
    private TextView titleTextView;

    private IssueCoverViewAdapter issueCoverViewAdapter;

    private boolean isContentCentered;

    public IssueCoverView(Context context) {
        super(context);
    }

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        titleTextView = findViewById(R.id.title_text_view);
        // One line whatever the layout says: the covers of a row (and the shortcut panel, 9 dp
        // above its one-line empty text) only line up on a title of one line, and a grid cell has
        // room for one line only.
        titleTextView.setMaxLines(1);
    }

    /**
     * Binds a cover. The triangle visibility is set first, because measure and layout skip a
     * triangle that is not VISIBLE. A cover without download state (an extract page) gets an
     * empty layer adapter, so the layer stays hidden and its setters keep working.
     */
    public void fillViewWithData(final IssueCoverViewAdapter issueCoverViewAdapter) {
        this.issueCoverViewAdapter = issueCoverViewAdapter;

        titleTextView.setText(issueCoverViewAdapter.title);

        boolean isTriangleEnabled = issueCoverViewAdapter.triangleViewAdapter.triangleViewEnabled;
        triangleView.setVisibility(isTriangleEnabled ? View.VISIBLE : View.GONE);
        if (isTriangleEnabled) {
            triangleView.fillViewWithData(issueCoverViewAdapter.triangleViewAdapter);
        }

        coverLayerView.fillViewWithData(issueCoverViewAdapter.coverLayerViewAdapter != null
                ? issueCoverViewAdapter.coverLayerViewAdapter
                : new CoverLayerView.CoverLayerViewAdapter());

        // Posted so the load sees the cover's measured size and never decodes a bitmap larger
        // than the cell. A recycled cell cancels its previous request when the new one starts.
        post(() -> {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.cover_placeholder)
                    .signature(new TimestampGlideSignature(issueCoverViewAdapter.coverTimestamp));
            if (coverImageView.getMeasuredWidth() > 0 && coverImageView.getMeasuredHeight() > 0) {
                requestOptions = requestOptions.override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight());
            }

            Glide.with(getContext().getApplicationContext())
                    .load(issueCoverViewAdapter.coverURL)
                    .listener(new ImageRequestListener(getContext())
                            .withImageView(coverImageView)
                            .withImageSpareUrl(issueCoverViewAdapter.coverSpareURL)
                            .withImageTimestamp(issueCoverViewAdapter.coverTimestamp))
                    .apply(requestOptions)
                    .into(coverImageView);
        });
    }

    /**
     * The list position of the cell, kept on its layer.
     */
    public void setCoverLayerViewTag(String tag) {
        coverLayerView.setTag(tag);
    }

    /**
     * In a grid cell the view takes the offered width and centres its cover column; otherwise it
     * is exactly its minimum width with the cover on the left.
     */
    public void setContentCentered(boolean contentCentered) {
        this.isContentCentered = contentCentered;
        requestLayout();
    }

    /**
     * Used to apply download events directly to a cover on screen.
     */
    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As in ShortcutCoverView, the size comes from the minimums. Only a centred cell takes the
        // width its grid offers.
        int width = getMinimumWidth();
        if (isContentCentered && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = getMinimumHeight();

        // The cover column is 92% of the minimum width with the cover ratio. For example, a
        // minimum width of 200 gives a 184 x 249 cover.
        int coverWidth = (getMinimumWidth() * 92) / 100;
        int coverHeight = (int) (coverWidth * GenericConst.ISO_A4_RATIO);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));

        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));

        if (triangleView.getVisibility() == View.VISIBLE) {
            // Smaller than on the large covers: 0.236 of the cover width, 43 px for 184.
            int triangleSize = (int) (coverWidth * 0.381966011231047 / GenericConst.GOLDEN_RATIO);
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY));
        }

        titleTextView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int coverLeft = 0;
        if (isContentCentered) {
            coverLeft = (width - coverImageView.getMeasuredWidth()) / 2;
        }

        // The title is centred under the cover and bottom-aligned, like ShortcutCoverView's empty
        // text, so covers and the shortcut panel line up in a row.
        int titleLeft = coverLeft + (coverImageView.getMeasuredWidth() - titleTextView.getMeasuredWidth()) / 2;
        int titleTop = height - titleTextView.getMeasuredHeight();
        titleTextView.layout(titleLeft, titleTop, titleLeft + titleTextView.getMeasuredWidth(), height);

        int coverBottom = titleTop - Utils.convertDpToPx(getContext(), 9);
        int coverTop = coverBottom - coverImageView.getMeasuredHeight();
        coverImageView.layout(coverLeft, coverTop, coverLeft + coverImageView.getMeasuredWidth(), coverBottom);

        layoutTriangleView();

        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(),
                coverImageView.getRight(), coverImageView.getBottom());
    }

    /**
     * Pins the triangle to the cover's top-right corner, or to the top-left one when rotatedToLeft
     * is set. The cover must be laid out first.
     */
    private void layoutTriangleView() {
        if (triangleView.getVisibility() != View.VISIBLE) {
            return;
        }

        int triangleLeft = coverImageView.getRight() - triangleView.getMeasuredWidth();
        if (issueCoverViewAdapter.triangleViewAdapter.rotatedToLeft) {
            triangleLeft = coverImageView.getLeft();
        }
        int triangleTop = coverImageView.getTop();
        triangleView.layout(triangleLeft, triangleTop,
                triangleLeft + triangleView.getMeasuredWidth(), triangleTop + triangleView.getMeasuredHeight());
    }

    /**
     * Data of one cover cell, built by {@link com.melvarex.helpers.IssueBinderVisitor} for an
     * issue, or by hand for an extract page (then only coverURL and title are set).
     * coverSpareURL is tried when coverURL fails, and coverTimestamp keys the image cache.
     */
    public static class IssueCoverViewAdapter {
        public String coverURL;
        public String coverSpareURL;
        public long coverTimestamp;
        public String title;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
    }

    /**
     * Holder of the issue lists. It also carries the plain header and loader rows of
     * IssuesVerticalRecyclerAdapter, so {@link #getIssueCoverView()} is only valid on cover rows.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        public IssueViewHolder(View itemView) {
            super(itemView);
        }

        public IssueCoverView getIssueCoverView() {
            return (IssueCoverView) itemView;
        }

        public View getItemView() {
            return itemView;
        }
    }
}
