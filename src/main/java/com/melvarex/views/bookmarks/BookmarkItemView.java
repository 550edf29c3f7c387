package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;

/**
 * A bookmarked page row of the bookmarks list: the page thumbnail (an encrypted file of the
 * reader's thumbnail cache), the bookmark label, the page number and a delete button.
 * <p>
 * It is the root of {@code bookmark_item_layout}.
 */
public class BookmarkItemView extends LinearLayout {

    private ImageView thumbImageView;
    private TextView titleTextView;
    private TextView pageNumberTextView;
    private View deleteButton;

    public BookmarkItemView(Context context) {
        super(context);
    }

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        deleteButton = findViewById(R.id.delete_button);
    }

    /**
     * The row position is kept on the button under R.string.view_tag_key, where the listener
     * reads it back. Call it at every bind, since positions change when rows are removed.
     */
    public void setUpDeleteBookmarkButton(int position, View.OnClickListener onClickListener) {
        deleteButton.setTag(R.string.view_tag_key, position);
        deleteButton.setOnClickListener(onClickListener);
    }

    public void fillViewWithData(BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        titleTextView.setText(bookmarkItemViewAdapter.label);
        pageNumberTextView.setText(getContext().getString(R.string.page_number, bookmarkItemViewAdapter.pageNumber));

        loadThumbnail(getContext(), thumbImageView, bookmarkItemViewAdapter.thumbFilePath);
    }

    /**
     * Loads a thumbnail of the reader's cache into the image view. The file is decrypted into
     * bytes, so neither Glide cache keeps it; a missing file leaves the placeholder.
     */
    static void loadThumbnail(Context context, ImageView imageView, String thumbFilePath) {
        // Posted so the image view has been measured before its size is used as the load override.
        imageView.post(() -> Glide.with(context.getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .into(imageView));
    }

    /**
     * One row of the bookmarks list: an issue header ({@link BookmarkHeaderView}) or a bookmarked
     * page.
     */
    public static class BookmarkItemViewAdapter {
        public boolean isHeader;
        public String thumbFilePath;
        public String label;
        /**
         * 1-based page number, as shown.
         */
        public int pageNumber;
    }

    /**
     * Holds a bookmark row or, through {@link BookmarkHeaderView.BookmarkHeaderHolder}, a header
     * row.
     */
    public static class BookmarkItemViewHolder extends RecyclerView.ViewHolder {

        public BookmarkItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
