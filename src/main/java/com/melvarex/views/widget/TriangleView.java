package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.myguitarmag.R;

/**
 * Corner badge drawn over a cover: a right triangle filling the cover's top-right corner (or the
 * top-left one when {@link TriangleViewAdapter#rotatedToLeft} is set), with a check mark, telling
 * the user the issue is theirs. The owner measures it as a square and pins it to the cover's
 * corner; this view only draws into its bounds.
 */
public class TriangleView extends View {

    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trianglePath = new Path();
    private final Path markPath = new Path();

    private boolean rotatedToLeft;

    public TriangleView(Context context) {
        super(context);
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        trianglePaint.setStyle(Paint.Style.FILL);
        trianglePaint.setColor(ContextCompat.getColor(getContext(), R.color.cover_triangle_color));

        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
        markPaint.setColor(ContextCompat.getColor(getContext(), R.color.cover_triangle_mark_color));
    }

    /**
     * Only the corner changes with the data; the owner decides the visibility from
     * {@link TriangleViewAdapter#triangleViewEnabled}.
     */
    public void fillViewWithData(TriangleViewAdapter triangleViewAdapter) {
        this.rotatedToLeft = triangleViewAdapter.rotatedToLeft;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float width = getWidth();
        final float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // The two sides of the triangle run along the cover's top edge and its right edge (or
        // its left edge when rotated). The check mark sits at the triangle's centroid, so it stays
        // inside the coloured part.
        trianglePath.reset();
        trianglePath.moveTo(0, 0);
        trianglePath.lineTo(width, 0);
        if (rotatedToLeft) {
            trianglePath.lineTo(0, height);
        } else {
            trianglePath.lineTo(width, height);
        }
        trianglePath.close();
        canvas.drawPath(trianglePath, trianglePaint);

        final float centerX = rotatedToLeft ? width / 3 : 2 * width / 3;
        final float centerY = height / 3;
        // For a 90 px triangle the mark is 22 px wide with a 5 px stroke.
        final float markSize = width / 4;
        markPaint.setStrokeWidth(Math.max(1f, width / 18));

        markPath.reset();
        markPath.moveTo(centerX - markSize / 2, centerY);
        markPath.lineTo(centerX - markSize / 8, centerY + markSize / 3);
        markPath.lineTo(centerX + markSize / 2, centerY - markSize / 3);
        canvas.drawPath(markPath, markPaint);
    }

    /**
     * Built by {@link com.melvarex.helpers.TriangleViewBinder}. A fresh instance is disabled and
     * pinned to the right.
     */
    public static class TriangleViewAdapter {
        public boolean triangleViewEnabled;
        public boolean rotatedToLeft;
    }
}
