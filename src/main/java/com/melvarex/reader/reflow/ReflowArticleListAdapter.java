/*
 * RecyclerView adapter for the article list rows: each holder wraps a ReflowArticleListItemView
 * inflated from the row layout, and binding fills that view from the item adapter at the same
 * position.
 */
package com.melvarex.reader.reflow;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewHolder;

import java.util.List;

public class ReflowArticleListAdapter extends RecyclerView.Adapter<ArticleListItemViewHolder> {


    /**
     * Held by reference, not copied, so the row count follows the caller's list.
     */
    private final List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;

    public ReflowArticleListAdapter(List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList) {
        this.articleListItemViewAdapterList = articleListItemViewAdapterList;
    }

    @NonNull
    @Override
    public ArticleListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the row layout's root to be a ReflowArticleListItemView.
        ReflowArticleListItemView articleListItemView = (ReflowArticleListItemView)LayoutInflater.from(parent.getContext()).inflate(R.layout.reflow_articles_list_row_layout,parent,false);
        return new ArticleListItemViewHolder(articleListItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleListItemViewHolder holder, int position) {
        holder.itemView.fillViewWithData(articleListItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return articleListItemViewAdapterList.size();
    }

}
