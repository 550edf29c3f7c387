package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.ViewPagerFragmentAdapter;
import com.melvarex.model.RssFeed;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.rss.RssFeedParentLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The RSS tab: one page per RSS feed of the application, each an {@link RssFeedListFragment},
 * under a tab bar (hidden for a single feed) and a toolbar titled with the shown feed.
 */
public class RssFeedParentFragment extends Fragment {

    // MARK: - Constants

    private static final String SELECTED_RSS_FEED_TITLE = "selected_rss_feed_title";

    /**
     * Creates the RSS tab.
     *
     * @param selectedRssFeedTitle title of the feed to show first; null, empty or unknown shows
     *                             the first feed
     */
    public static RssFeedParentFragment newInstance(String selectedRssFeedTitle) {
        RssFeedParentFragment fragment = new RssFeedParentFragment();

        Bundle args = new Bundle();
        args.putString(SELECTED_RSS_FEED_TITLE, selectedRssFeedTitle);
        fragment.setArguments(args);

        return fragment;
    }

    // MARK: - Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rss_feed_parent_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's root.
        RssFeedParentLayout rssFeedParentLayout = (RssFeedParentLayout) view;

        final List<RssFeed> rssFeedList = GenericMagDataHolder.getSharedInstance().getRssFeedList();
        final String selectedRssFeedTitle = getArguments().getString(SELECTED_RSS_FEED_TITLE);

        // The page fragments live in the child fragment manager; after recreation the pager's
        // restored state hands the existing ones back and reselects the page the user left.
        ViewPagerFragmentAdapter viewPagerFragmentAdapter = new ViewPagerFragmentAdapter(getChildFragmentManager());
        List<String> titles = new ArrayList<>();
        int selectedIndex = -1;

        for (int i = 0; i < rssFeedList.size(); i++) {
            String title = rssFeedList.get(i).getTitle();
            titles.add(title);
            // RssFeedListFragment looks its feed up again by this title.
            viewPagerFragmentAdapter.addFragment(RssFeedListFragment.newInstance(title), title);

            // The first feed with that title is the one RssFeedListFragment shows for it.
            if (selectedIndex < 0 && !TextUtils.isEmpty(selectedRssFeedTitle) && TextUtils.equals(title, selectedRssFeedTitle)) {
                selectedIndex = i;
            }
        }

        // Sets the toolbar to the first title and links tabs, pager and toolbar title.
        rssFeedParentLayout.fillViewWithData(titles);

        ViewPager viewPager = rssFeedParentLayout.getViewPager();
        viewPager.setAdapter(viewPagerFragmentAdapter);
        viewPager.setCurrentItem(Math.max(selectedIndex, 0));
    }
}
