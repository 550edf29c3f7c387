/*
 * Coordinates a toolbar, a tab strip and the pager inside the content layout so the toolbar title
 * follows the selected page. fillViewWithData needs one title per page and must be called before
 * getViewPager returns anything but null. It also pins the toolbar on tablets and in portrait, and
 * hides the tabs when there is at most one title.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.myguitarmag.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class RssFeedParentLayout extends CoordinatorLayout {

    private TabLayout tabLayout;
    private Toolbar toolbar;
    private RssFeedContentLayout rssFeedContentLayout;
    private ViewPager viewPager;

    public RssFeedParentLayout(Context context) {
        super(context);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tabLayout = findViewById(R.id.tab_layout);
        toolbar = findViewById(R.id.toolbar);
        rssFeedContentLayout = findViewById(R.id.content_layout);
    }

    public void fillViewWithData(final List<String> titles) {

        // Outside phone landscape the toolbar is pinned; in phone landscape the scroll flags from
        // the layout stay in effect.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
        }

        if (!titles.isEmpty()) {
            toolbar.setTitle(titles.get(0));
        }

        // A single page needs no tab strip, though the pager is still attached to it below.
        if (titles.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }

        viewPager = rssFeedContentLayout.findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        // Extends the tab layout's own page listener and calls super so tab selection stays in
        // sync. titles must contain an entry for every page position, or selecting that page
        // throws.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                toolbar.setTitle(titles.get(position));
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
