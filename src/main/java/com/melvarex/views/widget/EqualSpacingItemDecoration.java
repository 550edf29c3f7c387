package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same gap between the items of a list, and between the items and the list's edges.
 * <p>
 * The display mode is one of {@link #HORIZONTAL} and {@link #VERTICAL} (the values of the
 * LinearLayoutManager orientations) for a one-row or one-column list, or {@link #GRID} for a
 * GridLayoutManager, whose columns all keep the same width: each item gives up
 * {@code spacing * (columns + 1) / columns} of its column, whatever its column, and items spanning
 * several columns line up with the others.
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;
    public static final int GRID = 2;

    private final int spacing;
    private final int displayMode;

    /**
     * When set, the gaps between rows (and above the first and below the last) are halved, for
     * cells that already hold empty space above their content, such as the issue covers.
     */
    private boolean isVerticalSpaceShrunk;

    /**
     * @param spacing     the gap in pixels
     * @param displayMode {@link #HORIZONTAL}, {@link #VERTICAL} or {@link #GRID}
     */
    public EqualSpacingItemDecoration(int spacing, int displayMode) {
        this.spacing = spacing;
        this.displayMode = displayMode;
    }

    public void setVerticalSpaceShrunk(boolean verticalSpaceShrunk) {
        isVerticalSpaceShrunk = verticalSpaceShrunk;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The layout position is valid even while the item is being removed or moved.
        int position = parent.getChildLayoutPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int verticalSpacing = isVerticalSpaceShrunk ? spacing / 2 : spacing;

        switch (displayMode) {
            case HORIZONTAL:
                outRect.left = position == 0 ? spacing : 0;
                outRect.right = spacing;
                outRect.top = verticalSpacing;
                outRect.bottom = verticalSpacing;
                break;
            case GRID:
                if (parent.getLayoutManager() instanceof GridLayoutManager) {
                    setGridOffsets(outRect, view, (GridLayoutManager) parent.getLayoutManager(), position, verticalSpacing);
                    break;
                }
                // Without a grid there is one column: the vertical list's gaps apply.
            case VERTICAL:
            default:
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.top = position == 0 ? verticalSpacing : 0;
                outRect.bottom = verticalSpacing;
                break;
        }
    }

    /**
     * For a column index c of n columns, the item gives up {@code spacing - c * spacing / n} on
     * its left and {@code (c + span) * spacing / n} on its right, so two neighbours always add up
     * to one gap and both edges get a full gap. With 3 columns and a 30 px gap, the columns give
     * up 30 + 10, 20 + 20 and 10 + 30 px.
     */
    private void setGridOffsets(Rect outRect, View view, GridLayoutManager gridLayoutManager, int position, int verticalSpacing) {
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spanCount = gridLayoutManager.getSpanCount();
        int spanIndex = layoutParams.getSpanIndex();
        int spanSize = layoutParams.getSpanSize();

        outRect.left = spacing - spanIndex * spacing / spanCount;
        outRect.right = (spanIndex + spanSize) * spacing / spanCount;

        int rowIndex = gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(position, spanCount);
        outRect.top = rowIndex == 0 ? verticalSpacing : 0;
        outRect.bottom = verticalSpacing;
    }
}
