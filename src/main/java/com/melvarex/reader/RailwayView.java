/*
 * Shows a horizontal strip of page items in a RecyclerView, with a cover thumbnail and a seek bar
 * in a row beneath it, and keeps the seek bar and the strip's scroll position in step in both
 * directions. Child views are looked up by id once inflation finishes. fillViewWithData then loads
 * the cover image and refills the list that backs the strip's adapter. Taps on a page or on the
 * cover go to a callback held through a weak reference. onMeasure gives the children fixed or
 * derived sizes, and onLayout stacks the strip above the cover row, mirroring that row when
 * seekBarInverted is set.
 */
package com.melvarex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RailwayView extends ViewGroup {

    /**
     * Holds an empty reference until a callback is set, so every listener checks get() for null. A
     * callback that nothing else holds can be collected, and clicks then go nowhere.
     */
    private WeakReference<RailwayViewCallback> railwayViewCallbackWeakReference;

    private ImageView coverThumbImageView;
    private SeekBar seekBar;
    /**
     * Set by fillViewWithData and read only in onLayout, where it swaps the cover and seek bar
     * between the left and right edges.
     */
    private boolean seekBarInverted;
    /**
     * True only between the start and stop of a touch drag. This gates onProgressChanged so that
     * setProgress calls made by the scroll listener or centerRailwayAtPosition do not scroll the
     * strip in turn.
     */
    private boolean isUserMovingSeekBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;

    /**
     * The same list instance is handed to RailwayAdapter in initViews. fillViewWithData changes it
     * in place so the adapter sees the new items.
     */
    private List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    public RailwayView(Context context) {
        super(context);
    }

    public RailwayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation has finished. A RailwayView built in code without
        // these ids would fail on the findViewById results in initViews.
        initViews();
    }

    private void initViews() {
        railwayItemViewAdapterList = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(),onRecycledItemClickListener));

        recyclerView.setAdapter(new RailwayAdapter(railwayItemViewAdapterList));

        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnScrollListener(onScrollListener);

        seekBar = findViewById(R.id.pages_seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekBar.incrementProgressBy(1);

        coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
        coverThumbImageView.setOnClickListener(onCoverThumbClickListener);

        // This resets any callback set before inflation finished, so setRailwayViewCallback has to
        // be called after it.
        railwayViewCallbackWeakReference = new WeakReference<>(null);
    }

    private final View.OnClickListener onCoverThumbClickListener = view -> {
        if (railwayViewCallbackWeakReference.get() != null)
            railwayViewCallbackWeakReference.get().onCoverThumbClicked();
    };
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            if (railwayViewCallbackWeakReference.get() != null)
                railwayViewCallbackWeakReference.get().onPageClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        // Holds the last reported state so onScrolled can skip scroll events that arrive while the
        // list is idle, such as those from scrollToPositionWithOffset.
        private int scrollState;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
                return;

            // Keep the seek bar in sync with the horizontal scroll position
            float ratio = (float) recyclerView.computeHorizontalScrollOffset() / (recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth());
            // The ratio is the offset over the largest possible offset. For example, offset 600,
            // range 2000 and width 1000 give 0.6, which is progress 60 on a max of 100.
            seekBar.post(() -> seekBar.setProgress((int) (ratio * seekBar.getMax())));
        }
    };
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isUserMovingSeekBar)
            {
                // Map the progress onto the range of first visible positions
                int scrollableCount = (int)((float) recyclerView.getWidth() / recyclerView.computeHorizontalScrollRange() * recyclerView.getAdapter().getItemCount() - 1f);
                // For example, width 1000, range 4000 and 20 items give 1000/4000*20-1 = 4.
                // Progress 50 of 100 then maps to index 0.5*(20-4) = 8, so the last progress value
                // lands where the final items fill the screen.
                int index = (int)((float) progress / seekBar.getMax() * (recyclerView.getAdapter().getItemCount() - scrollableCount));
                // Offset 0 puts the chosen item flush with the strip's left edge.
                linearLayoutManager.scrollToPositionWithOffset(index, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isUserMovingSeekBar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isUserMovingSeekBar = false;
        }
    };

    public void fillViewWithData(RailwayViewAdapter adapter) {
        this.seekBarInverted = adapter.isSeekbarInverted;

        // Posted so that the cover's measured size, used for the Glide override, is known. Before
        // the first measure it would be 0.
        post(() -> {
            // DiskCacheStrategy.NONE keeps the bytes read from the file out of Glide's disk cache,
            // while the memory cache stays on.
            Glide.with(getContext().getApplicationContext())
                    .load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.coverFilePath)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverThumbImageView.getMeasuredWidth(), coverThumbImageView.getMeasuredHeight()))
                    .into(coverThumbImageView);
        });

        if (!railwayItemViewAdapterList.isEmpty())
            railwayItemViewAdapterList.clear();

        this.railwayItemViewAdapterList.addAll(adapter.railwayItemViewAdapterList);
        // Rebinds every item, since the whole list may have changed.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setRailwayViewCallback(RailwayViewCallback railwayViewCallback) {
        this.railwayViewCallbackWeakReference = new WeakReference<>(railwayViewCallback);
    }

    void centerRailwayAtPosition(int position, boolean scrollFromHistory)
    {
        // Offset is a share of the strip width. From history the item starts mid-strip; otherwise
        // it starts 5% in for portrait and 25% in for landscape. A 1080 px portrait strip gives 54
        // px.
        float ratioPosition = scrollFromHistory ? 0.5f : (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? .05f : 0.25f);
        int centeredX = (int) (recyclerView.getWidth() * ratioPosition);
        linearLayoutManager.scrollToPositionWithOffset(position, centeredX);

        int count = recyclerView.getAdapter().getItemCount();
        // Multiplying before dividing keeps integer precision. For example, position 10 of 40
        // items with max 100 gives 25. An empty adapter gives 0 instead of dividing by zero.
        int progress = count == 0 ? 0 : position * seekBar.getMax() / count;
        // This does not move the strip, because isUserMovingSeekBar is false unless a drag is
        // under way.
        seekBar.setProgress(progress);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The cover is always 60 by 85 dp, whatever the parent offers.
        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 60), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 85), MeasureSpec.EXACTLY));

        // The 30 dp matches onLayout: 10 dp before the cover, 10 dp between the cover and the seek
        // bar, and 10 dp left at the far end.
        int seekbarWidth = parentWidth - coverThumbImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
        seekBar.measure(MeasureSpec.makeMeasureSpec(seekbarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Recycler height is capped by the space left under the cover row
        int recyclerHeight = parentHeight - Utils.convertDpToPx(getContext(), 105);
        // The strip takes the space left after the 85 dp cover and 20 dp of margins, capped at
        // 1.45 times the width. For example, width 1000 and 1685 px left gives 1450.
        int minSelectedHeight = (int) (parentWidth * 1.45);
        if (minSelectedHeight <= recyclerHeight)
            recyclerHeight = minSelectedHeight;
        recyclerView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerHeight, MeasureSpec.EXACTLY));


        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the strip, the 20 dp of margins and the cover as one block. For example, height
        // 2000, cover 255, margins 60 and strip 1450 give top (2000-315-1450)/2 = 117.
        int top = ((b - t) - (coverThumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20)) - recyclerView.getMeasuredHeight()) / 2;
        int bottom =  top + recyclerView.getMeasuredHeight();
        recyclerView.layout(0, top, r - l, bottom);

        int coverLeft = Utils.convertDpToPx(getContext(), 10);
        // Cover sits 10 dp below the strip; the other 10 dp of the 20 reserved in the top formula
        // falls below the cover.
        int coverTop = recyclerView.getBottom() + Utils.convertDpToPx(getContext(), 10 );
        int coverRight = coverLeft + coverThumbImageView.getMeasuredWidth();
        int coverBottom = coverTop + coverThumbImageView.getMeasuredHeight();
        if (seekBarInverted)
        {
            coverRight = (r - l) - Utils.convertDpToPx(getContext(), 10);
            coverLeft = coverRight - coverThumbImageView.getMeasuredWidth();
        }
        coverThumbImageView.layout(coverLeft, coverTop, coverRight, coverBottom);

        int seekBarLeft = coverThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int seekBarRight = seekBarLeft + seekBar.getMeasuredWidth();
        // Centres the seek bar vertically on the cover.
        int seekBarBottom = coverThumbImageView.getTop() + coverThumbImageView.getMeasuredHeight() / 2 + seekBar.getMeasuredHeight() / 2;
        int seekBarTop = seekBarBottom - seekBar.getMeasuredHeight();
        if (seekBarInverted)
        {
            // When inverted, the seek bar ends 10 dp left of the right-aligned cover.
            seekBarRight = coverThumbImageView.getLeft() - Utils.convertDpToPx(getContext(), 10);
            seekBarLeft = seekBarRight - seekBar.getMeasuredWidth();
        }
        seekBar.layout(seekBarLeft, seekBarTop, seekBarRight, seekBarBottom);
    }

    /**
     * Plain data passed to fillViewWithData. Its items are copied into the view's own list, so
     * later edits here show only after fillViewWithData is called again.
     */
    public static class RailwayViewAdapter {
        public String coverFilePath;
        public boolean isSeekbarInverted;
        public List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

        public RailwayViewAdapter() {
            this.railwayItemViewAdapterList = new ArrayList<>();
        }
    }

    /**
     * index is the adapter position of the tapped page item.
     */
    public interface RailwayViewCallback {
        void onPageClickedAtIndex(int index);
        void onCoverThumbClicked();
    }
}
