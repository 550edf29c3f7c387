package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.Bookmark;
import com.melvarex.utils.GenericFileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the user's page bookmarks, kept encrypted in the app's private file
 * "bookmarks" as {@code {"bookmarksList": [Bookmark JSON, ...]}}, in the order they were added.
 * The bookmarks screen lists and deletes them; the reader adds and removes the current page's.
 */
public class BookmarksManager {
    public static final String BOOKMARKS_FILE_NAME = "bookmarks";
    public static final String BOOKMARKS_LIST = "bookmarksList";

    private static BookmarksManager bookmarksManager;
    private final List<Bookmark> bookmarksList;

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null) {
            bookmarksManager = new BookmarksManager();
        }
        return bookmarksManager;
    }

    private BookmarksManager() {
        bookmarksList = new ArrayList<>();
    }

    /**
     * Reads the stored bookmarks in the background and replaces the list with them, then runs
     * onLoaded on the main thread. A missing or unreadable file gives an empty list; a malformed
     * entry is skipped.
     */
    public void loadBookmarksFromStorage(Context context, Runnable onLoaded) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, BOOKMARKS_FILE_NAME, fileContent -> {
            bookmarksList.clear();
            if (!TextUtils.isEmpty(fileContent)) {
                try {
                    JSONArray bookmarksJSONArray = new JSONObject(fileContent).optJSONArray(BOOKMARKS_LIST);
                    for (int index = 0; bookmarksJSONArray != null && index < bookmarksJSONArray.length(); index++) {
                        try {
                            Bookmark bookmark = new Bookmark();
                            bookmark.fillObjectFromJSON(bookmarksJSONArray.getJSONObject(index));
                            if (!bookmarksList.contains(bookmark)) {
                                bookmarksList.add(bookmark);
                            }
                        } catch (JSONException exception) {
                            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
                        }
                    }
                } catch (JSONException exception) {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
                }
            }

            if (onLoaded != null) {
                onLoaded.run();
            }
        });
    }

    /**
     * Writes the list, encrypted, in the background.
     */
    public void saveBookmarksData(Context context) {
        JSONArray bookmarksJSONArray = new JSONArray();
        for (Bookmark bookmark : bookmarksList) {
            bookmarksJSONArray.put(bookmark.parseToJSON());
        }
        JSONObject rootJSONObject = new JSONObject();
        try {
            rootJSONObject.put(BOOKMARKS_LIST, bookmarksJSONArray);
        } catch (JSONException exception) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, BOOKMARKS_FILE_NAME, rootJSONObject.toString(), null);
    }

    /**
     * @return the live list of every bookmark, all issues together
     */
    public List<Bookmark> getBookmarksList() {
        return bookmarksList;
    }

    /**
     * @return a new list of the bookmarks of one issue, in the stored order
     */
    public List<Bookmark> getBookmarksListForContentId(String contentId) {
        List<Bookmark> issueBookmarks = new ArrayList<>();
        for (Bookmark bookmark : bookmarksList) {
            if (TextUtils.equals(bookmark.contentId, contentId)) {
                issueBookmarks.add(bookmark);
            }
        }
        return issueBookmarks;
    }

    /**
     * @param pageNumber 0-based page index
     */
    public boolean isPageBookmarked(String contentId, int pageNumber) {
        return bookmarksList.contains(new Bookmark(contentId, pageNumber, null));
    }

    /**
     * Adds the bookmark unless that page of that issue is already bookmarked. Not saved: call
     * {@link #saveBookmarksData(Context)}.
     */
    public void addBookmark(Bookmark bookmark) {
        if (!bookmarksList.contains(bookmark)) {
            bookmarksList.add(bookmark);
        }
    }

    /**
     * Removes the bookmark of that page of that issue, if any. Not saved.
     */
    public void removeBookmark(Bookmark bookmark) {
        Iterator<Bookmark> bookmarkIterator = bookmarksList.iterator();
        while (bookmarkIterator.hasNext()) {
            if (bookmarkIterator.next().equals(bookmark)) {
                bookmarkIterator.remove();
            }
        }
    }

    /**
     * Removes the bookmark at that index of {@link #getBookmarksList()}. Not saved.
     */
    public void removeBookmarkAtPosition(int position) {
        bookmarksList.remove(position);
    }
}
