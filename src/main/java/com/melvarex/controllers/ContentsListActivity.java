/*
 * Shows the shared issue rubrics as swipeable pages, one ContentsListFragment per rubric, with
 * tabs and a toolbar titled after the current rubric. The rubric to open comes from the launching
 * intent or, after recreation, from saved state, and onSaveInstanceState stores it again. The tab
 * row is hidden when there is one rubric or none.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.ViewPagerFragmentAdapter;
import com.melvarex.model.IssueRubric;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class ContentsListActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private Toolbar toolbar;
    private String selectedRubricId;
    /**
     * Besides syncing the tabs, each page change retitles the toolbar with that page's rubric
     * name.
     */
    private final TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            toolbar.setTitle(issueRubricList.get(position).getRubricName());
        }
    };
    private List<IssueRubric> issueRubricList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents_list_activity);

        // On recreation the saved id is used instead of the intent extra.
        if (savedInstanceState == null) {
            selectedRubricId = getIntent().getStringExtra("rubricId");
        } else {
            selectedRubricId = savedInstanceState.getString("rubricId");
        }

        issueRubricList = GenericMagDataHolder.getSharedInstance().getIssueRubrics();

        ViewPager viewPager = configureHeaderUIComponents();
        ViewPagerFragmentAdapter pagerAllAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager());

        // With a single rubric or none, tabs add nothing, so the row is hidden.
        if (issueRubricList.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }

        // Stays on the first page when no rubric matches the requested id.
        int rubricIndexToBeSelected = 0;
        for (int i = 0; i < issueRubricList.size(); i++) {
            IssueRubric issueRubric = issueRubricList.get(i);

            ContentsListFragment contentsListFragment = ContentsListFragment.newInstance(issueRubric.getRubricId());
            pagerAllAdapter.addFragment(contentsListFragment, issueRubric.getRubricName());

            // TextUtils.equals also accepts a null id, which just matches nothing here.
            if (TextUtils.equals(issueRubric.getRubricId(), selectedRubricId)) {
                rubricIndexToBeSelected = i;
            }
        }

        // The adapter is set before setCurrentItem so the chosen index exists.
        viewPager.setAdapter(pagerAllAdapter);
        viewPager.setCurrentItem(rubricIndexToBeSelected);
    }

    private ViewPager configureHeaderUIComponents() {
        tabLayout = findViewById(R.id.tab_layout);
        toolbar = findViewById(R.id.tool_bar);

        // The toolbar's navigation button closes the activity.
        toolbar.setNavigationOnClickListener(view -> finish());
        // Titles the toolbar with the first rubric so it has a title before any page change, but
        // only when the list is non-empty.
        if (!issueRubricList.isEmpty()) {
            toolbar.setTitle(issueRubricList.get(0).getRubricName());
        }

        ViewPager viewPager = findViewById(R.id.view_pager);
        // The tabs take their labels from the rubric names passed to addFragment.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);

        return viewPager;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the id chosen at launch; swiping pages does not change it.
        outState.putString("rubricId", selectedRubricId);

        super.onSaveInstanceState(outState);
    }
}
