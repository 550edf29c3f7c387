package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Associated applications module of the home tab: a title and a description, a pager with one
 * page per application (its adapter is set by the owner through {@link #getViewPager()}), one dot
 * per page showing the current one, and an optional "more" button that reports the entry id read
 * from the tag {@code R.string.view_tag_key}. Built in code, so it inflates its children in every
 * constructor.
 * <p>
 * The pager hosts the pages of a FragmentStatePagerAdapter, which finds it by its view id: each
 * instance gets a generated id, so that several of these modules can share one FragmentManager.
 */
public class AssociatedApplicationsView extends LinearLayout {

    public interface AssociatedApplicationsViewCallback {
        void onCallToActionClicked(String entryId);
    }

    private TextView titleTextView;
    private TextView descriptionTextView;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView moreButtonTextView;

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;

    public AssociatedApplicationsView(Context context) {
        super(context);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.overview_associated_applications_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setId(View.generateViewId());
        viewPager.addOnPageChangeListener(onPageChangeListener);

        dotsLayout = findViewById(R.id.dots_layout);

        moreButtonTextView = findViewById(R.id.more_button);
        moreButtonTextView.setOnClickListener(onClickListener);

        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * @return the pager that shows the applications; its adapter is set by the owner
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback associatedApplicationsViewCallback) {
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(associatedApplicationsViewCallback);
    }

    /**
     * Empty texts are hidden. The dots are rebuilt (dotsCount of them, none for a single page)
     * with the pager's current page selected.
     */
    public void fillViewWithData(AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter) {
        titleTextView.setText(associatedApplicationsViewAdapter.title);
        titleTextView.setVisibility(Utils.isEmptyString(associatedApplicationsViewAdapter.title) ? GONE : VISIBLE);
        descriptionTextView.setText(associatedApplicationsViewAdapter.description);
        descriptionTextView.setVisibility(Utils.isEmptyString(associatedApplicationsViewAdapter.description) ? GONE : VISIBLE);

        moreButtonTextView.setVisibility(associatedApplicationsViewAdapter.isMoreButtonEnabled ? VISIBLE : GONE);

        dotsLayout.removeAllViews();

        if (associatedApplicationsViewAdapter.dotsCount > 1) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            for (int i = 0; i < associatedApplicationsViewAdapter.dotsCount; i++) {
                layoutInflater.inflate(R.layout.page_dot_layout, dotsLayout, true);
            }
        }

        dotsLayout.setVisibility(dotsLayout.getChildCount() > 0 ? VISIBLE : GONE);
        selectDotAtIndex(viewPager.getCurrentItem());
    }

    private void selectDotAtIndex(int index) {
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            dotsLayout.getChildAt(i).setSelected(i == index);
        }
    }

    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectDotAtIndex(position);
        }
    };

    /**
     * A missing tag gives an empty entry id.
     */
    private final OnClickListener onClickListener = view -> {
        if (associatedApplicationsViewCallbackWeakReference.get() == null) {
            return;
        }

        String entryId = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
        associatedApplicationsViewCallbackWeakReference.get().onCallToActionClicked(entryId);
    };

    public static class AssociatedApplicationsViewAdapter {
        public String title;
        public String description;
        public boolean isMoreButtonEnabled;
        public int dotsCount;
    }
}
