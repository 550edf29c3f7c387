package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarksView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen dialog listing the bookmarked pages of the issue being read. Tapping one goes to
 * that page, its delete button removes it, and "bookmark this page" adds the page shown by the
 * reader. Every change is saved at once.
 */
public class ReaderBookmarksFragment extends AppCompatDialogFragment {

    private BookmarksManager bookmarksManager;
    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;
    private BookmarksView bookmarksView;
    private View addBookmarkButton;
    private String issueContentId;
    /**
     * This issue's bookmarks, in the order of the list rows.
     */
    private List<Bookmark> issueBookmarksList;

    private final BookmarksView.BookmarksViewCallback bookmarksViewCallback = new BookmarksView.BookmarksViewCallback() {
        @Override
        public void onBookmarkClickedAtIndex(int index) {
            readerViewController.goToPage(issueBookmarksList.get(index).pageNumber);
            dismiss();
        }

        @Override
        public void onDeleteButtonClickedAtIndex(int index) {
            bookmarksManager.removeBookmark(issueBookmarksList.get(index));
            bookmarksManager.saveBookmarksData(getContext());
            refreshAdapters();
        }
    };

    public static ReaderBookmarksFragment newInstance() {
        return new ReaderBookmarksFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        bookmarksManager = BookmarksManager.getBookmarksManager();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // The reader's document folder is the issue folder, named after the issue's content id.
        issueContentId = new File(readerDataHolder.getIssueRootPath()).getName();
        issueBookmarksList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reader_bookmarks_layout, container, false);

        bookmarksView = rootView.findViewById(R.id.bookmarks_view);
        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);

        addBookmarkButton = rootView.findViewById(R.id.add_bookmark_button);
        addBookmarkButton.setOnClickListener(view -> addBookmarkForCurrentPage());
        // Enabled once the stored bookmarks are known.
        addBookmarkButton.setEnabled(false);

        rootView.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reader fragment must be in the parent manager: the current page and page jumps
        // come from it.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        bookmarksManager.loadBookmarksFromStorage(getContext(), () -> {
            // The dialog may have been closed while the file was read.
            if (isAdded()) {
                refreshAdapters();
            }
        });
    }

    /**
     * Bookmarks the reader's current page (0-based page index), labelled with the issue's name.
     */
    private void addBookmarkForCurrentPage() {
        String issueName = GenericMagDataHolder.getSharedInstance().getIssueByContentId(issueContentId).issueName;
        bookmarksManager.addBookmark(new Bookmark(issueContentId, readerViewController.getCurrentPageIndex(), issueName));
        bookmarksManager.saveBookmarksData(getContext());
        refreshAdapters();
    }

    /**
     * One row per bookmark of this issue, without header, with the page shown 1-based. The add
     * button is enabled only while the current page is not bookmarked.
     */
    private void refreshAdapters() {
        issueBookmarksList = bookmarksManager.getBookmarksListForContentId(issueContentId);

        List<BookmarkItemView.BookmarkItemViewAdapter> adaptersList = new ArrayList<>();
        for (Bookmark bookmark : issueBookmarksList) {
            BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter = new BookmarkItemView.BookmarkItemViewAdapter();
            bookmarkItemViewAdapter.isHeader = false;
            bookmarkItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(bookmark.pageNumber);
            bookmarkItemViewAdapter.label = bookmark.label;
            bookmarkItemViewAdapter.pageNumber = bookmark.pageNumber + 1;
            adaptersList.add(bookmarkItemViewAdapter);
        }
        bookmarksView.fillViewWithData(adaptersList);

        boolean isCurrentPageBookmarked = bookmarksManager.isPageBookmarked(issueContentId, readerViewController.getCurrentPageIndex());
        addBookmarkButton.setEnabled(!isCurrentPageBookmarked);
        addBookmarkButton.setAlpha(isCurrentPageBookmarked ? 0.4f : 1f);
    }
}
