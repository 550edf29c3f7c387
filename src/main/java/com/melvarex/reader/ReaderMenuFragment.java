/*
 * Shows the reader's full-screen, slightly transparent menu dialog, whose buttons close the
 * reader, open other dialogs or the search view, or change display options. newInstance packs the
 * document's feature flags into arguments, and onActivityCreated reads them back, finds the
 * activity, its parent layout and the reader view controller, and fills the menu view. Confirmed
 * options are pushed to the controller only where they differ from its current state, then saved
 * to the default shared preferences and reported to the events manager. Every action except
 * opening the options dialog dismisses this menu afterwards.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.myguitarmag.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

public class ReaderMenuFragment extends AppCompatDialogFragment {
    private static final String SEARCH_ENABLED = "search_enabled";
    private static final String HAS_INDEXES = "has_indexes";
    private static final String HAS_TABLE_OF_CONTENTS = "has_table_of_contents";
    /**
     * Unlike the argument keys above, these preference keys are package-visible, so other classes
     * in the package can read the same stored values.
     */
    static final String NIGHT_MODE_PREF_NAME = "night_mode_activated";
    static final String TWIN_VIEW_PREF_NAME = "twin_view_activated";
    static final String SINGLE_PAGE_PREF_NAME = "single_page_activated";

    private ReaderActivity readerActivity;
    private SharedPreferences.Editor preferencesEditor;
    private ReaderParentLayout readerParentLayout;
    private ReaderViewController readerViewController;
    private ReaderMenuView readerMenuView;
    private ReaderEventsManager readerEventsManager;
    private ReaderDataHolder readerDataHolder;
    /**
     * Kept as a field because the search callback reads it long after onActivityCreated has
     * returned.
     */
    private boolean documentHasIndexes;

    /**
     * Flags go into the arguments bundle rather than fields so they are restored if the framework
     * recreates the fragment; a null menuOptions throws here.
     */
    public static ReaderMenuFragment newInstance(ReaderMenuOptions menuOptions) {
        ReaderMenuFragment readerMenuFragment = new ReaderMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(SEARCH_ENABLED, menuOptions.isSearchEnabled);
        arguments.putBoolean(HAS_INDEXES, menuOptions.documentHasIndexes);
        arguments.putBoolean(HAS_TABLE_OF_CONTENTS, menuOptions.hasTableOfContents);
        readerMenuFragment.setArguments(arguments);
        return readerMenuFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate because onCreateDialog builds the dialog with getTheme(), which
        // returns the theme set here.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        readerEventsManager = ReaderEventsManager.getReaderEventsManager();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_menu_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // An alpha of 0.9 leaves the menu window 90 percent opaque, so the page behind shows
        // through faintly.
        layoutParams.alpha = 0.9f;

        readerActivity = (ReaderActivity) getActivity();
        readerParentLayout = readerActivity.getReaderParentLayout();
        // The controller is looked up by container id in the parent fragment manager; the option
        // callbacks dereference it, so it must be present and of this type.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        // Keys missing from the arguments read as false, which hides the matching feature.
        boolean isSearchEnabled = getArguments().getBoolean(SEARCH_ENABLED, false);
        documentHasIndexes = getArguments().getBoolean(HAS_INDEXES, false);
        boolean hasTableOfContents = getArguments().getBoolean(HAS_TABLE_OF_CONTENTS, false);
        // One editor is held for the dialog's lifetime and only committed when options are
        // confirmed.
        preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // The root of reader_menu_layout must be a ReaderMenuView, otherwise this cast throws.
        readerMenuView = (ReaderMenuView) getView();
        // Only the search and table-of-contents flags reach the view; the index flag stays here to
        // choose the search screen.
        ReaderMenuView.ReaderMenuViewAdapter readerMenuViewAdapter = new ReaderMenuView.ReaderMenuViewAdapter();
        readerMenuViewAdapter.isSearchEnabled = isSearchEnabled;
        readerMenuViewAdapter.isTableOfContentsEnabled = hasTableOfContents;
        readerMenuView.fillViewWithData(readerMenuViewAdapter);
        readerMenuView.setMenuViewCallback(readerMenuViewCallback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    private final ReaderMenuView.ReaderMenuViewCallback readerMenuViewCallback = new ReaderMenuView.ReaderMenuViewCallback() {
        @Override
        public void onHomeButtonClicked() {
            readerActivity.finishActivity();
        }

        @Override
        public void onSearchButtonClicked() {
            // Indexed documents get a search list dialog; others open the animated search view in
            // the parent layout.
            if (documentHasIndexes) {
                // Shown through the parent fragment manager so the new dialog survives this menu
                // being dismissed on the next line.
                ReaderSearchListFragment.newInstance().show(getParentFragmentManager(), "reader_search_list_fragment");
            } else {
                readerParentLayout.openReaderSearchViewAnimated(true);
            }
            dismiss();
        }

        @Override
        public void onBookmarksButtonClicked() {
            ReaderBookmarksFragment.newInstance().show(getParentFragmentManager(), "reader_bookmarks_fragment");
            dismiss();
        }

        @Override
        public void onTableOfContentsButtonClicked() {
            ReaderTableOfContentsFragment.newInstance().show(getParentFragmentManager(), "reader_table_of_contents_fragment");
            dismiss();
        }


        @Override
        public void onRailwayButtonClicked() {
            RailwayFragment.newInstance().show(getParentFragmentManager(), "reader_railway_fragment");
            dismiss();
        }

        @Override
        public void onToggleOptionsButtonClicked() {
            // The options dialog starts from the controller's live state, so it always reflects
            // what is currently applied.
            readerMenuView.displayReaderOptionsDialog(readerViewController.isNightModeActivated(), readerViewController.isTwinViewEnabled(), isSinglePageModeAvailable(), readerViewController.isSinglePageInLandscapeActivated());
        }

        private boolean isSinglePageModeAvailable() {
            // For example, in portrait this returns false even when the controller supports single
            // pages, so that choice is neither offered nor applied.
            return readerViewController.isSinglePageModeAvailable() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public void onReaderOptionsConfirmed(ReaderMenuView.ReaderOptions readerOptions) {
            // Setters run only on an actual change, avoiding needless redraws of unchanged
            // settings.
            if (readerOptions.isNightModeActivated != readerViewController.isNightModeActivated()) {
                readerViewController.setNightModeActivated(readerOptions.isNightModeActivated, true);
            }

            // Twin view is set on both the controller and the parent layout so the two stay in
            // step.
            if (readerOptions.isTwinViewActivated != readerViewController.isTwinViewEnabled()) {
                readerViewController.setTwinViewEnabled(readerOptions.isTwinViewActivated);
                readerParentLayout.setTwinViewEnabled(readerOptions.isTwinViewActivated);
            }

            // The previous-page stack is cleared only when the single-page mode really switches.
            if (isSinglePageModeAvailable() && readerOptions.isSinglePageActivated != readerViewController.isSinglePageInLandscapeActivated()) {
                readerViewController.toggleSinglePageMode(true, readerOptions.isSinglePageActivated);
                readerDataHolder.clearPreviousPageStack();
            }

            // All three values are stored even when unchanged; in portrait the single-page value
            // is saved although it was not applied. apply() writes in the background.
            preferencesEditor.putBoolean(NIGHT_MODE_PREF_NAME, readerOptions.isNightModeActivated);
            preferencesEditor.putBoolean(TWIN_VIEW_PREF_NAME, readerOptions.isTwinViewActivated);
            preferencesEditor.putBoolean(SINGLE_PAGE_PREF_NAME, readerOptions.isSinglePageActivated);
            preferencesEditor.apply();
            readerEventsManager.tagReaderOptions(readerOptions.isNightModeActivated, readerOptions.isTwinViewActivated, readerOptions.isSinglePageActivated);

            dismiss();
        }

        @Override
        public void onCloseMenuButtonClicked() {
            dismiss();
        }
    };

    /**
     * Plain holder read only by newInstance; the fragment keeps none of it directly.
     */
    public static class ReaderMenuOptions {
        public boolean isSearchEnabled;
        public boolean documentHasIndexes;
        public boolean hasTableOfContents;
    }
}
