package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;

/**
 * The search tab ("rvf_search" or "mci_search" bottom tab): a toolbar with the tab's title above
 * {@link MCSearchFragment}, the kiosk search that the rvfSearch / mciSearch actions show full
 * screen.
 */
public class MCSearchParentFragment extends Fragment {

    private static final String TITLE_ARGUMENT = "title";

    /**
     * @param title the title of the tab, shown in the toolbar
     */
    public static MCSearchParentFragment newInstance(String title) {
        MCSearchParentFragment mcSearchParentFragment = new MCSearchParentFragment();

        Bundle bundle = new Bundle();
        bundle.putString(TITLE_ARGUMENT, title);
        mcSearchParentFragment.setArguments(bundle);

        return mcSearchParentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_parent_layout, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getArguments().getString(TITLE_ARGUMENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the child fragment manager restores the search itself.
        if (getChildFragmentManager().findFragmentByTag(GenericConst.MC_SEARCH_FRAGMENT_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.child_fragment_container, new MCSearchFragment(), GenericConst.MC_SEARCH_FRAGMENT_TAG)
                    .commit();
        }
    }
}
