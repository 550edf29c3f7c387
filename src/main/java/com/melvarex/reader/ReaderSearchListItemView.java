package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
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
 * One row of the index search list (reader_search_item_layout): the page thumbnail, the page
 * number and the text around the keyword.
 */
public class ReaderSearchListItemView extends LinearLayout {

    private ImageView thumbImageView;
    private TextView pageNumberTextView;
    private TextView contextTextView;

    public ReaderSearchListItemView(Context context) {
        super(context);
    }

    public ReaderSearchListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        contextTextView = findViewById(R.id.context_text_view);
    }

    public void fillViewWithData(ReaderSearchListItemViewAdapter readerSearchListItemViewAdapter) {
        // The adapter holds a 0-based page index; pages are shown 1-based.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, readerSearchListItemViewAdapter.pageIndex + 1));
        contextTextView.setText(readerSearchListItemViewAdapter.context);

        // Thumbnails are stored encrypted; the cover placeholder stays while none is readable.
        Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(readerSearchListItemViewAdapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .error(R.drawable.cover_placeholder))
                .into(thumbImageView);
    }

    /**
     * Plain data for one search result.
     */
    public static class ReaderSearchListItemViewAdapter {
        public String thumbFilePath;
        /**
         * 0-based page index; displayed as pageIndex + 1.
         */
        public int pageIndex;
        /**
         * The text around the keyword, possibly styled.
         */
        public CharSequence context;
    }

    public static class ReaderSearchListItemViewHolder extends RecyclerView.ViewHolder {

        public final ReaderSearchListItemView readerSearchListItemView;

        public ReaderSearchListItemViewHolder(ReaderSearchListItemView readerSearchListItemView) {
            super(readerSearchListItemView);
            this.readerSearchListItemView = readerSearchListItemView;
        }
    }
}
