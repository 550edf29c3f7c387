/*
 * Gives its single view pager child the full size it is offered and places it at its own top-left
 * corner, so the pager matches this layout's bounds. The pager is looked up once when inflation
 * finishes.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.myguitarmag.R;

public class RssFeedContentLayout extends ViewGroup {

    private ViewPager viewPager;

    public RssFeedContentLayout(Context context) {
        super(context);
    }

    public RssFeedContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = findViewById(R.id.view_pager);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int compositeViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int compositeViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Only the sizes in the incoming specs are used and their modes are ignored, so the pager
        // gets exactly those pixels in both directions.
        viewPager.measure(
                MeasureSpec.makeMeasureSpec(compositeViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(compositeViewHeight, MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(compositeViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(compositeViewHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child coordinates are relative to this layout, which is why the origin is used instead
        // of l and t.
        int viewPagerX = 0;
        int viewPagerY = 0;
        int viewPagerR = viewPagerX + viewPager.getMeasuredWidth();
        int viewPagerB = viewPagerY + viewPager.getMeasuredHeight();
        viewPager.layout(viewPagerX, viewPagerY, viewPagerR, viewPagerB);
    }
}
