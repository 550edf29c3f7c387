/*
 * Lists saved bookmarks grouped under issue headers and lets the user open or delete one.
 * Bookmarks come from the shared BookmarksManager and are reloaded from storage when the activity
 * is created and on each resume. refreshAdapters turns them into a flat list of header and item
 * adapters for the BookmarksView. Click callbacks receive an index into that flat list and map it
 * back to the bookmark's index before reading or removing it.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarksView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookmarksFragment extends Fragment {

    private BookmarksManager bookmarksManager;
    private GenericMagDataHolder genericMagDataHolder;
    private BookmarksView bookmarksView;
    private final BookmarksView.BookmarksViewCallback bookmarksViewCallback = new BookmarksView.BookmarksViewCallback() {
        @Override
        public void onBookmarkClickedAtIndex(int index) {
            // Headers map to -1, so clicks on them are ignored.
            int position = getBookmarkRealIndex(index);
            if (position == -1) return;

            Bookmark bookmark = bookmarksManager.getBookmarksList().get(position);
            Issue issue = genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            Bundle optionsBundle = new Bundle();
            // The reader is opened at the bookmark's stored page through the START_PAGE option.
            optionsBundle.putInt("START_PAGE", bookmark.pageNumber);

            new ReadIssueAction(getContext()).execute(issue, optionsBundle);
        }

        @Override
        public void onDeleteButtonClickedAtIndex(int index) {
            int position = getBookmarkRealIndex(index);
            if (position == -1) return;

            // Removes the bookmark, rebuilds the list so indices match again, then persists the
            // change.
            bookmarksManager.removeBookmarkAtPosition(position);
            refreshAdapters();
            bookmarksManager.saveBookmarksData(getContext());
        }

        // Maps a list index (headers included) to the bookmark's index in the bookmarks list.
        private int getBookmarkRealIndex(int index) {
            boolean isHeader = bookmarksView.getBookmarkItemViewAdapterList().get(index).isHeader;
            if (isHeader) return -1;

            // Counts the non-headers up to and including index; for [header, item, item, header,
            // item], index 4 passes items at 1, 2 and 4, giving position 2.
            int position = -1;
            for (int i = 0; i <= index; i++) {
                if (!bookmarksView.getBookmarkItemViewAdapterList().get(i).isHeader) {
                    position++;
                }
            }

            return position;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        bookmarksManager = BookmarksManager.getBookmarksManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        bookmarksView = (BookmarksView)inflater.inflate(R.layout.bookmarks_layout, container, false);

        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);

        return bookmarksView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadBookmarks();
    }

    private void loadBookmarks() {
        // refreshAdapters runs as the completion callback once the bookmarks have loaded.
        bookmarksManager.loadBookmarksFromStorage(getContext(), this::refreshAdapters);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadBookmarks();

        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    private void refreshAdapters() {
        List<BookmarkItemView.BookmarkItemViewAdapter> adaptersList = new ArrayList<>();
        String currentContentId = "";
        for (int i = 0; i < bookmarksManager.getBookmarksList().size(); i++) {
            Bookmark bookmark = bookmarksManager.getBookmarksList().get(i);
            BookmarkItemView.BookmarkItemViewAdapter genericAdapter = new BookmarkItemView.BookmarkItemViewAdapter();

            Issue issue = genericMagDataHolder.getIssueByContentId(bookmark.contentId);
            if (TextUtils.equals(currentContentId, bookmark.contentId)) {
                genericAdapter.isHeader = false;
                // Item thumbnails come from the bookmarked page's cached file.
                genericAdapter.thumbFilePath = getThumbFilePathAtIndex(issue.getLocalStoragePath(), bookmark.pageNumber);
                genericAdapter.label = bookmark.label;
                // Shown one-based, so a stored page 0 is displayed as 1.
                genericAdapter.pageNumber = bookmark.pageNumber + 1;
            } else {
                // New issue: add a header, then process the same bookmark again
                genericAdapter.isHeader = true;
                // A header uses the issue's first-page thumbnail and the issue name as its label.
                genericAdapter.thumbFilePath = getThumbFilePathAtIndex(issue.getLocalStoragePath(), 0);
                genericAdapter.label = issue.issueName;

                currentContentId = bookmark.contentId;
                // Stepping back makes the loop see the same bookmark again as an item; for content
                // ids A, A, B this yields header A, item, item, header B, item, so bookmarks of
                // one issue get a single header only when they are adjacent.
                i--;
            }

            adaptersList.add(genericAdapter);
        }

        bookmarksView.fillViewWithData(adaptersList);
    }

    private String getThumbFilePathAtIndex(String issueLocalStoragePath, int pageNumber) {
        // Builds e.g. "<path>/thumbCache/3.bin" for page 3; Locale.US keeps the number in ASCII
        // digits.
        return String.format(Locale.US, "%s/thumbCache/%d.bin", issueLocalStoragePath, pageNumber);
    }
}
