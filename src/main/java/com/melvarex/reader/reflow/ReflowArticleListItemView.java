package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;

/**
 * One row of the reflow article list (reflow_articles_list_row_layout): the article's title and
 * its first page. The row of the article being read is shown selected.
 */
public class ReflowArticleListItemView extends LinearLayout {

    private TextView titleTextView;
    private TextView subtitleTextView;

    public ReflowArticleListItemView(Context context) {
        super(context);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        subtitleTextView = findViewById(R.id.subtitle_text_view);
    }

    public void fillViewWithData(ArticleListItemViewAdapter articleListItemViewAdapter) {
        titleTextView.setText(articleListItemViewAdapter.title);
        subtitleTextView.setText(articleListItemViewAdapter.subtitle);
        setSelected(articleListItemViewAdapter.isSelected);
    }

    /**
     * Plain data for one article row.
     */
    public static class ArticleListItemViewAdapter {
        public String title;
        /**
         * The line under the title, e.g. "Page 12".
         */
        public String subtitle;
        public boolean isSelected;
    }

    public static class ArticleListItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hides ViewHolder.itemView with the row's own type, so the adapter can bind it directly.
         */
        public final ReflowArticleListItemView itemView;

        public ArticleListItemViewHolder(ReflowArticleListItemView articleListItemView) {
            super(articleListItemView);
            this.itemView = articleListItemView;
        }
    }
}
