package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.ReflowArticle;
import com.melvarex.myguitarmag.R;
import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewAdapter;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reflow reader's article list, in article order (list position = article index, also when
 * reading right to left). It takes the articles from its ReflowActivity, marks the current
 * article, and reports a tapped row to the activity, which must implement ArticleSelectedListener.
 */
public class ReflowArticlesListFragment extends Fragment {

    private int currentArticleIndex;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Held by reference by the list adapter: changed in place, then notified.
     */
    private final List<ArticleListItemViewAdapter> articleListItemViewAdapterList = new ArrayList<>();
    private WeakReference<ArticleSelectedListener> articleSelectedListenerWeakReference = new WeakReference<>(null);

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            ArticleSelectedListener articleSelectedListener = articleSelectedListenerWeakReference.get();
            if (articleSelectedListener != null) {
                articleSelectedListener.onArticleSelectedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    /**
     * The article to mark when the list is first shown; call before the fragment is added.
     */
    public void setCurrentArticleIndex(int currentArticleIndex) {
        this.currentArticleIndex = currentArticleIndex;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        articleSelectedListenerWeakReference = new WeakReference<>((ArticleSelectedListener) context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.reflow_articles_list_layout, container, false);

        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new ReflowArticleListAdapter(articleListItemViewAdapterList));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        return recyclerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        articleListItemViewAdapterList.clear();
        for (ReflowArticle reflowArticle : ((ReflowActivity) requireActivity()).getArticlesList()) {
            ArticleListItemViewAdapter articleListItemViewAdapter = new ArticleListItemViewAdapter();
            articleListItemViewAdapter.title = reflowArticle.title;
            // The article's first page, shown 1-based as in the PDF.
            if (!reflowArticle.getAssociatedPagesNumbers().isEmpty()) {
                articleListItemViewAdapter.subtitle = getString(R.string.page_number, Collections.min(reflowArticle.getAssociatedPagesNumbers()));
            }
            articleListItemViewAdapterList.add(articleListItemViewAdapter);
        }

        highlightArticleAtIndex(currentArticleIndex, true);
    }

    /**
     * Marks the row of this article index as the current one, the others as not.
     *
     * @param scrollToArticle true to also scroll the list so that the row is visible
     */
    public void highlightArticleAtIndex(int articleIndex, boolean scrollToArticle) {
        currentArticleIndex = articleIndex;
        // Before the view exists, the index is kept for onActivityCreated.
        if (recyclerView == null) {
            return;
        }

        for (int i = 0; i < articleListItemViewAdapterList.size(); i++) {
            articleListItemViewAdapterList.get(i).isSelected = i == articleIndex;
        }
        recyclerView.getAdapter().notifyDataSetChanged();

        if (scrollToArticle) {
            linearLayoutManager.scrollToPosition(articleIndex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    public interface ArticleSelectedListener {
        /**
         * @param position the tapped row, which is the article index
         */
        void onArticleSelectedAtIndex(int position);
    }
}
