package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Root view of the reader menu (reader_menu_layout): a bar of buttons over the dimmed page. It
 * reports every tap to its callback, and shows the display options dialog (night mode, twin view,
 * single page in landscape) whose choices go back through onReaderOptionsConfirmed.
 */
public class ReaderMenuView extends LinearLayout {

    private View searchButton;
    private View tableOfContentsButton;
    private WeakReference<ReaderMenuViewCallback> readerMenuViewCallbackWeakReference;

    private final View.OnClickListener onButtonClickListener = view -> {
        ReaderMenuViewCallback callback = readerMenuViewCallbackWeakReference.get();
        if (callback == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.home_button) {
            callback.onHomeButtonClicked();
        } else if (id == R.id.search_button) {
            callback.onSearchButtonClicked();
        } else if (id == R.id.bookmarks_button) {
            callback.onBookmarksButtonClicked();
        } else if (id == R.id.table_of_contents_button) {
            callback.onTableOfContentsButtonClicked();
        } else if (id == R.id.railway_button) {
            callback.onRailwayButtonClicked();
        } else if (id == R.id.options_button) {
            callback.onToggleOptionsButtonClicked();
        } else {
            // The close button and the dimmed area around the bar both close the menu.
            callback.onCloseMenuButtonClicked();
        }
    };

    public ReaderMenuView(Context context) {
        super(context);
    }

    public ReaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        searchButton = findViewById(R.id.search_button);
        tableOfContentsButton = findViewById(R.id.table_of_contents_button);

        findViewById(R.id.home_button).setOnClickListener(onButtonClickListener);
        searchButton.setOnClickListener(onButtonClickListener);
        findViewById(R.id.bookmarks_button).setOnClickListener(onButtonClickListener);
        tableOfContentsButton.setOnClickListener(onButtonClickListener);
        findViewById(R.id.railway_button).setOnClickListener(onButtonClickListener);
        findViewById(R.id.options_button).setOnClickListener(onButtonClickListener);
        findViewById(R.id.close_button).setOnClickListener(onButtonClickListener);
        setOnClickListener(onButtonClickListener);
        // The bar itself takes its taps, so only the dimmed area closes the menu.
        ((View) findViewById(R.id.home_button).getParent()).setClickable(true);

        // An empty reference lets the click listener call get() before a callback is set.
        readerMenuViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The callback is held weakly; taps are dropped while none is set.
     */
    public void setMenuViewCallback(ReaderMenuViewCallback readerMenuViewCallback) {
        this.readerMenuViewCallbackWeakReference = new WeakReference<>(readerMenuViewCallback);
    }

    /**
     * Hides the search and table of contents buttons when the document does not offer them.
     */
    public void fillViewWithData(ReaderMenuViewAdapter readerMenuViewAdapter) {
        searchButton.setVisibility(readerMenuViewAdapter.isSearchEnabled ? VISIBLE : GONE);
        tableOfContentsButton.setVisibility(readerMenuViewAdapter.isTableOfContentsEnabled ? VISIBLE : GONE);
    }

    /**
     * Shows the display options with their current states. The single-page option is listed only
     * when it is available; otherwise its current state is handed back unchanged. Confirming
     * reports every choice through onReaderOptionsConfirmed; cancelling reports nothing.
     */
    public void displayReaderOptionsDialog(boolean isNightModeActivated, boolean isTwinViewActivated,
                                           boolean isSinglePageModeAvailable, boolean isSinglePageActivated) {
        final ReaderOptions readerOptions = new ReaderOptions();
        readerOptions.isNightModeActivated = isNightModeActivated;
        readerOptions.isTwinViewActivated = isTwinViewActivated;
        readerOptions.isSinglePageActivated = isSinglePageActivated;

        List<CharSequence> optionTitles = new ArrayList<>();
        optionTitles.add(getContext().getString(R.string.reader_option_night_mode));
        optionTitles.add(getContext().getString(R.string.reader_option_twin_view));
        if (isSinglePageModeAvailable) {
            optionTitles.add(getContext().getString(R.string.reader_option_single_page));
        }

        // The checked states are indexed like optionTitles: night, twin, then single page.
        final boolean[] checkedOptions = isSinglePageModeAvailable
                ? new boolean[]{isNightModeActivated, isTwinViewActivated, isSinglePageActivated}
                : new boolean[]{isNightModeActivated, isTwinViewActivated};

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.reader_options_title)
                .setMultiChoiceItems(optionTitles.toArray(new CharSequence[0]), checkedOptions,
                        (dialog, which, isChecked) -> checkedOptions[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    readerOptions.isNightModeActivated = checkedOptions[0];
                    readerOptions.isTwinViewActivated = checkedOptions[1];
                    if (isSinglePageModeAvailable) {
                        readerOptions.isSinglePageActivated = checkedOptions[2];
                    }

                    ReaderMenuViewCallback callback = readerMenuViewCallbackWeakReference.get();
                    if (callback != null) {
                        callback.onReaderOptionsConfirmed(readerOptions);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Which optional menu entries are offered.
     */
    public static class ReaderMenuViewAdapter {
        public boolean isSearchEnabled;
        public boolean isTableOfContentsEnabled;
    }

    /**
     * The display options chosen in the options dialog.
     */
    public static class ReaderOptions {
        public boolean isNightModeActivated;
        public boolean isTwinViewActivated;
        public boolean isSinglePageActivated;
    }

    public interface ReaderMenuViewCallback {
        void onHomeButtonClicked();

        void onSearchButtonClicked();

        void onBookmarksButtonClicked();

        void onTableOfContentsButtonClicked();

        void onRailwayButtonClicked();

        void onToggleOptionsButtonClicked();

        void onReaderOptionsConfirmed(ReaderOptions readerOptions);

        void onCloseMenuButtonClicked();
    }
}
