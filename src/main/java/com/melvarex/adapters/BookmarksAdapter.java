/*
 * Shows bookmarks in a RecyclerView as a flat list in which some entries are section headers. Each
 * entry's isHeader flag picks the view type, which then picks the layout in onCreateViewHolder and
 * the binding path in onBindViewHolder. Header and item rows share one holder type, because the
 * header holder is returned where an item holder is expected. Only non-header rows receive the
 * delete listener, together with their position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.bookmarks.BookmarkHeaderView;
import com.melvarex.views.bookmarks.BookmarkItemView;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkItemView.BookmarkItemViewHolder> {

    /**
     * Only the difference between the two values matters, since they are used just in equality
     * checks.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_DEFAULT = 2;

    private final List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;

    /**
     * One listener instance shared by every non-header row.
     */
    private final View.OnClickListener deleteBookmarkClickListener;

    public BookmarksAdapter(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList, View.OnClickListener clickListener) {
        this.bookmarkItemViewAdapterList = bookmarkItemViewAdapterList;
        this.deleteBookmarkClickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return bookmarkItemViewAdapterList.get(position).isHeader ? TYPE_HEADER : TYPE_DEFAULT;
    }

    @Override
    public BookmarkItemView.BookmarkItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BookmarkItemView.BookmarkItemViewHolder bookmarkItemViewHolder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // BookmarkHeaderHolder is assigned to a BookmarkItemViewHolder variable, so it has to
        // subclass that holder type.
        if(viewType == TYPE_HEADER){
            BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) inflater.inflate(R.layout.bookmark_header_layout, parent, false);
            bookmarkItemViewHolder = new BookmarkHeaderView.BookmarkHeaderHolder(bookmarkHeaderView);
        }else{
            BookmarkItemView bookmarkItemView = (BookmarkItemView) inflater.inflate(R.layout.bookmark_item_layout, parent, false);
            bookmarkItemViewHolder = new BookmarkItemView.BookmarkItemViewHolder(bookmarkItemView);
        }

        return bookmarkItemViewHolder;
    }

    @Override
    public void onBindViewHolder(BookmarkItemView.BookmarkItemViewHolder holder, int position) {
        // The type is worked out again from the entry instead of taken from the holder; both agree
        // as long as the list has not changed since the holder was created.
        if(getItemViewType(position) == TYPE_HEADER){
            BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) holder.itemView;
            bookmarkHeaderView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        }else{
            BookmarkItemView bookmarkItemView = (BookmarkItemView) holder.itemView;
            // The row receives its position at bind time and keeps it until the row is bound
            // again.
            bookmarkItemView.setUpDeleteBookmarkButton(position, deleteBookmarkClickListener);
            bookmarkItemView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return bookmarkItemViewAdapterList.size();
    }
}
