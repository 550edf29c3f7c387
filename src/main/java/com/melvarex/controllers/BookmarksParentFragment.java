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
 * The bookmarks tab: a toolbar titled "bookmarks" above {@link BookmarksFragment}, the same list
 * that the OPEN_BOOKMARKS_VIEW action shows full screen.
 */
public class BookmarksParentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_parent_layout, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.bookmarks);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the child fragment manager restores the list itself.
        if (getChildFragmentManager().findFragmentByTag(GenericConst.BOOKMARKS_FRAGMENT_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.child_fragment_container, new BookmarksFragment(), GenericConst.BOOKMARKS_FRAGMENT_TAG)
                    .commit();
        }
    }
}
