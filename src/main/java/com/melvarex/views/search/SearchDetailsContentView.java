/*
 * Shows a count label centered on a 55 dp full-width band, with a horizontally scrolling row of
 * search detail items below it. onFinishInflate must run first, as it finds the children and
 * creates the list that the adapter shares. The view picks its own height from its width: the band
 * plus a row height that depends on whether the device is a tablet or in landscape.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchDetailsContentView extends ViewGroup {

    private View countTextViewBackground;
    private TextView countTextView;

    private RecyclerView recyclerView;
    private List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList;
    private SearchDetailsAdapter searchDetailsAdapter;

    public SearchDetailsContentView(Context context) {
        super(context);
    }

    public SearchDetailsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        countTextViewBackground = findViewById(R.id.count_text_view_background);

        countTextView = findViewById(R.id.count_text_view);

        recyclerView = findViewById(R.id.recycler_view);
        // With a fixed size, adapter content changes do not make the RecyclerView measure itself
        // again; its size comes only from onMeasure here.
        recyclerView.setHasFixedSize(true);
        searchDetailsItemViewAdapterList = new ArrayList<>();
        searchDetailsAdapter = new SearchDetailsAdapter(searchDetailsItemViewAdapterList);
        recyclerView.setAdapter(searchDetailsAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * The count text is set as given, and the items are copied into the list the adapter already
     * holds before the adapter is notified.
     */
    protected void fillViewWithData(String count, List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList) {
        countTextView.setText(count);

        if (!this.searchDetailsItemViewAdapterList.isEmpty()) {
            this.searchDetailsItemViewAdapterList.clear();
        }
        this.searchDetailsItemViewAdapterList.addAll(searchDetailsItemViewAdapterList);
        searchDetailsAdapter.notifyDataSetChanged();
    }

    public void setOnRecycledItemClickListener(RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener) {
        // Each call adds another touch listener instead of replacing one, so every listener
        // registered so far receives the clicks.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The count text is measured with no limits, so it takes its natural single size.
        countTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        countTextViewBackground.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 55), MeasureSpec.EXACTLY)
        );

        int recyclerViewHeight;
        // On tablets or in landscape the row height follows one grid column: width is divided by
        // the column count in integer arithmetic, then scaled by a fixed factor, so 1200 px and 4
        // columns give 300 times that factor.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerViewHeight = (int) (width / getResources().getInteger(R.integer.number_of_columns_for_issues) * 1.5450849719223825);
        } else {
            // In portrait on phones the row is two thirds of the width: 1080 px gives 720 px.
            recyclerViewHeight = (int) (width / 1.5);
        }
        recyclerView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY)
        );

        // The height passed in is ignored; the view's height is the band plus the row, for example
        // 55 dp plus 720 px.
        height = countTextViewBackground.getMeasuredHeight() + recyclerView.getMeasuredHeight();
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int measuredViewWidth = right - left;

        int countTextViewBackgroundStart = 0;
        int countTextViewBackgroundTop = 0;
        int countTextViewBackgroundRight = countTextViewBackgroundStart + countTextViewBackground.getMeasuredWidth();
        int countTextViewBackgroundBottom = countTextViewBackgroundTop + countTextViewBackground.getMeasuredHeight();

        countTextViewBackground.layout(countTextViewBackgroundStart, countTextViewBackgroundTop, countTextViewBackgroundRight, countTextViewBackgroundBottom);

        int countTextViewStart = (measuredViewWidth - countTextView.getMeasuredWidth()) / 2;
        // Centers the text vertically in the band: a 165 px band and 51 px text give a top of (165
        // - 51) / 2 = 57.
        int countTextViewTop = countTextViewBackground.getTop() + (countTextViewBackground.getMeasuredHeight() - countTextView.getMeasuredHeight()) / 2;
        int countTextViewRight = countTextViewStart + countTextView.getMeasuredWidth();
        int countTextViewBottom = countTextViewTop + countTextView.getMeasuredHeight();

        countTextView.layout(countTextViewStart, countTextViewTop, countTextViewRight, countTextViewBottom);

        // The row was measured at the full width, so this start works out to 0; the row sits
        // directly under the band.
        int recyclerViewStart = (measuredViewWidth - recyclerView.getMeasuredWidth()) / 2;
        int recyclerViewTop = countTextViewBackground.getBottom();
        int recyclerViewRight = recyclerViewStart + recyclerView.getMeasuredWidth();
        int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();

        recyclerView.layout(recyclerViewStart, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }
}
