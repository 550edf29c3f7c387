package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.PlusMenuRecyclerAdapter;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The "More" section: the list of PlusLinkView cells ({@code recycler_view}, through
 * PlusMenuRecyclerAdapter) and, beside it, the detail pane {@code menu_detail_layout}, which the
 * layout shows on tablets only (two panes) and where PlusSectionFragment puts the chosen link's
 * screen. A tap on a cell reports its index to a weakly held callback. It is the view
 * {@code plus_section_layout} of {@code R.layout.plus_section_layout}.
 */
public class PlusSectionView extends LinearLayout {

    public interface PlusSectionViewCallback {
        void onLinkClickedAtIndex(int index);
    }

    private View detailLayout;
    private PlusMenuRecyclerAdapter plusMenuRecyclerAdapter;

    /**
     * Given to the adapter once; fillViewWithData changes its contents in place.
     */
    private final List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdapterList = new ArrayList<>();

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the taps do nothing.
     */
    private WeakReference<PlusSectionViewCallback> plusSectionViewCallbackWeakReference = new WeakReference<>(null);

    public PlusSectionView(@NonNull Context context) {
        super(context);
    }

    public PlusSectionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusSectionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        detailLayout = findViewById(R.id.menu_detail_layout);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        plusMenuRecyclerAdapter = new PlusMenuRecyclerAdapter(plusLinkViewAdapterList);
        recyclerView.setAdapter(plusMenuRecyclerAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
    }

    public void setPlusSectionViewCallback(PlusSectionViewCallback plusSectionViewCallback) {
        this.plusSectionViewCallbackWeakReference = new WeakReference<>(plusSectionViewCallback);
    }

    /**
     * Shows these links, in list order; a tap reports the index in this list.
     */
    public void fillViewWithData(@NonNull List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdapters) {
        plusLinkViewAdapterList.clear();
        plusLinkViewAdapterList.addAll(plusLinkViewAdapters);
        plusMenuRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * @return true when the detail pane is shown (two-pane layout, tablets)
     */
    public boolean isDetailViewVisible() {
        return detailLayout.getVisibility() == View.VISIBLE;
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View childView, int index) {
            PlusSectionViewCallback callback = plusSectionViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onLinkClickedAtIndex(index);
            }
        }

        @Override
        public void onItemLongClick(View childView, int index) {
        }
    };
}
