package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.BookmarksAdapter;
import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks list: one flat list of issue headers ({@link BookmarkHeaderView}) each followed by
 * the bookmarked pages ({@link BookmarkItemView}), through {@link BookmarksAdapter}.
 * <p>
 * It is the root of {@code bookmarks_layout}. Indexes given to the callback are list positions,
 * headers included, the same index space as {@link #getBookmarkItemViewAdapterList()}.
 */
public class BookmarksView extends FrameLayout {

    private RecyclerView recyclerView;
    private List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private BookmarksAdapter bookmarksAdapter;
    private WeakReference<BookmarksViewCallback> bookmarksViewCallbackWeakReference;

    public BookmarksView(Context context) {
        super(context);
    }

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // This list is only ever filled in place, because the adapter holds this same instance.
        bookmarkItemViewAdapterList = new ArrayList<>();
        bookmarksAdapter = new BookmarksAdapter(bookmarkItemViewAdapterList, onDeleteButtonClickListener);
        recyclerView.setAdapter(bookmarksAdapter);

        // Rows get a plain click listener rather than a touch interceptor, so that the delete
        // button of a row keeps its own clicks.
        recyclerView.addOnChildAttachStateChangeListener(onChildAttachStateChangeListener);

        // An empty reference means the host is never required to set a callback.
        bookmarksViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBookmarksViewCallback(BookmarksViewCallback bookmarksViewCallback) {
        bookmarksViewCallbackWeakReference = new WeakReference<>(bookmarksViewCallback);
    }

    public List<BookmarkItemView.BookmarkItemViewAdapter> getBookmarkItemViewAdapterList() {
        return bookmarkItemViewAdapterList;
    }

    /**
     * Refills the list in place and rebinds every row, so each delete button gets its new position.
     */
    public void fillViewWithData(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapters) {
        if (!bookmarkItemViewAdapterList.isEmpty()) {
            bookmarkItemViewAdapterList.clear();
        }
        bookmarkItemViewAdapterList.addAll(bookmarkItemViewAdapters);
        bookmarksAdapter.notifyDataSetChanged();
    }

    private final OnClickListener onRowClickListener = view -> {
        int position = recyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && bookmarksViewCallbackWeakReference.get() != null) {
            bookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener onChildAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            view.setOnClickListener(onRowClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
            view.setOnClickListener(null);
        }
    };

    /**
     * The position comes from the button's R.string.view_tag_key tag, set by
     * {@link BookmarkItemView#setUpDeleteBookmarkButton(int, OnClickListener)}.
     */
    private final OnClickListener onDeleteButtonClickListener = view -> {
        if (bookmarksViewCallbackWeakReference.get() != null) {
            bookmarksViewCallbackWeakReference.get().onDeleteButtonClickedAtIndex((int) view.getTag(R.string.view_tag_key));
        }
    };

    public interface BookmarksViewCallback {
        void onBookmarkClickedAtIndex(int index);

        void onDeleteButtonClickedAtIndex(int index);
    }
}
