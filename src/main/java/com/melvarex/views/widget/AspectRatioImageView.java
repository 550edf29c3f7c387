/*
 * An image view that sizes itself to the largest box matching its drawable's width-to-height ratio
 * that fits inside the size it is given. With no drawable, the view fills the given size.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ratio is -1 when there is no drawable.
     */
    private float getDrawableSideRatio() {
        float drawableSideRatio = -1;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawableSideRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(); //A ratio is a fraction, so float dividing is more appropriate than Int
        }
        return drawableSideRatio;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        float drawableSideRatio = getDrawableSideRatio();
        int scaledImageViewWidth = parentWidth;
        int scaledImageViewHeight = parentHeight;

        // A ratio that is not positive skips scaling, so the view takes the full given width and
        // height.
        if (drawableSideRatio > 0) { //If drawableSideRatio is valid:
            // In a 1000x500 space, a 400x100 drawable (ratio 4, which is at least 2) keeps width
            // 1000 and gets height ceil(1000 / 4) = 250. A 100x400 drawable (ratio 0.25) keeps
            // height 500 and gets width ceil(500 * 0.25) = 125.
            if (drawableSideRatio >= parentWidth / (float) parentHeight) { //if the drawable is relatively wider than the available space
                scaledImageViewHeight = (int) Math.ceil(parentWidth / drawableSideRatio);
            } else {    //Else the drawable is relatively taller
                scaledImageViewWidth = (int) Math.ceil(parentHeight * drawableSideRatio);
            }
        }

        setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(scaledImageViewWidth, View.MeasureSpec.EXACTLY)
                ,View.MeasureSpec.makeMeasureSpec(scaledImageViewHeight, View.MeasureSpec.EXACTLY));

    }
}
