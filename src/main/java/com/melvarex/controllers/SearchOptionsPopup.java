/*
 * Shows a dialog of search options, started from an int array passed through the arguments.
 * Confirming passes the view's selected options to a weakly held callback and then dismisses;
 * cancelling only dismisses. show commits with state loss allowed and logs an
 * IllegalStateException instead of throwing it.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.search.SearchOptionsPopupView;

import java.lang.ref.WeakReference;

public class SearchOptionsPopup extends AppCompatDialogFragment {

    private SearchOptionsPopupView searchOptionsPopupView;

    /**
     * A weak reference, so the popup does not keep the caller alive. If it was never set or has
     * been collected, confirm simply dismisses.
     */
    private WeakReference<SearchOptionsPopupCallback> searchOptionsPopupCallbackWeakReference;

    private static final String SEARCH_OPTIONS = "search_options";

    /**
     * The options go into the arguments Bundle, so they are available when onActivityCreated runs,
     * including after the fragment is recreated.
     */
    public static SearchOptionsPopup newInstance(int[] searchOptions) {

        SearchOptionsPopup searchOptionsPopup = new SearchOptionsPopup();
        Bundle args = new Bundle();
        args.putIntArray(SEARCH_OPTIONS, searchOptions);
        searchOptionsPopup.setArguments(args);
        return searchOptionsPopup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_options_popup_layout, container);
        searchOptionsPopupView = rootView.findViewById(R.id.popup_view);
        searchOptionsPopupView.setSearchOptionsPopupViewCallback(searchOptionsPopupViewCallback);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onCreateView, once searchOptionsPopupView has been found and
        // given its callback.
        int[] searchOptions = getArguments().getIntArray(SEARCH_OPTIONS);
        searchOptionsPopupView.setSearchOptions(searchOptions);
    }

    private final SearchOptionsPopupView.SearchOptionsPopupViewCallback searchOptionsPopupViewCallback = new SearchOptionsPopupView.SearchOptionsPopupViewCallback() {
        @Override
        public void onConfirmButtonClicked(int[] searchOptions) {
            // The callback is invoked only if it was set and its target is still reachable;
            // dismissal happens either way.
            if (searchOptionsPopupCallbackWeakReference != null && searchOptionsPopupCallbackWeakReference.get() != null) {
                searchOptionsPopupCallbackWeakReference.get().onSearchOptionsSelected(searchOptions);
            }
            dismiss();
        }

        @Override
        public void onCancelButtonClicked() {
            dismiss();
        }
    };

    public void setSearchOptionsPopupCallback(SearchOptionsPopupCallback callback) {
        searchOptionsPopupCallbackWeakReference = new WeakReference<>(callback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title removal must be requested before content is added to the window, so it is done
        // right after the base dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /*****Fragment loading management*****/
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction fragmentTransaction;
        // As in the other dialogs, state loss is allowed; an IllegalStateException is only
        // printed.
        try {
            fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by whoever opens the popup; receives the options the view returns on confirm.
     */
    public interface SearchOptionsPopupCallback {
        void onSearchOptionsSelected(int[] searchOptions);
    }

}
