package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.myguitarmag.R;

/**
 * The issue header row of the bookmarks list: the thumbnail of the first page and the
 * issue name, above the bookmarked pages.
 * <p>
 * It is the root of {@code bookmark_header_layout}.
 */
public class BookmarkHeaderView extends LinearLayout {

    private ImageView thumbImageView;
    private TextView titleTextView;

    public BookmarkHeaderView(Context context) {
        super(context);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        titleTextView = findViewById(R.id.title_text_view);
    }

    /**
     * Reads the label (the issue name) and the thumbnail path of a header entry.
     */
    public void fillViewWithData(BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        titleTextView.setText(bookmarkItemViewAdapter.label);

        BookmarkItemView.loadThumbnail(getContext(), thumbImageView, bookmarkItemViewAdapter.thumbFilePath);
    }

    public static class BookmarkHeaderHolder extends BookmarkItemView.BookmarkItemViewHolder {

        public BookmarkHeaderHolder(BookmarkHeaderView bookmarkHeaderView) {
            super(bookmarkHeaderView);
        }
    }
}
