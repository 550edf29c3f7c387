/*
 * Shows a web page in a fragment through a WebWidgetController that owns the loading logic. The
 * URL comes in as a fragment argument on first creation and from the saved state after recreation.
 * Lifecycle callbacks are passed on to the controller for resume, pause and teardown.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.widget.WebWidgetLayout;

public class WebFragment extends Fragment {

    private static final String ARG_URL = "url";

    private WebWidgetController webWidgetController;

    /**
     * Use this factory instead of the constructor. The URL is stored in the arguments, which
     * survive recreation and are read in onActivityCreated.
     */
    public static WebFragment newInstance(String url) {
        WebFragment webFragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        webFragment.setArguments(args);
        return webFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_fragment_layout, container, false);
        WebWidgetLayout webWidgetLayout = view.findViewById(R.id.web_widget_layout);
        webWidgetController = new WebWidgetController(getActivity(), webWidgetLayout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the controller's saved URL wins over the original argument. In both
        // cases the page is loaded once the activity exists.
        if (savedInstanceState != null) {
            webWidgetController.initFromBundle(savedInstanceState);
        }
        else {
            webWidgetController.setUrl(getArguments().getString(ARG_URL));
        }
        webWidgetController.loadWebView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State can be saved before onCreateView has run, and then there is no controller yet.
        if (webWidgetController != null) {
            webWidgetController.saveStateToBundle(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webWidgetController.resumeWebPage();
    }


    @Override
    public void onPause() {
        // The page is paused before the superclass call, and in onDestroyView it is destroyed
        // before the superclass call.
        webWidgetController.pauseWebPage();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        webWidgetController.destroyWebPage();
        super.onDestroyView();
    }
}
