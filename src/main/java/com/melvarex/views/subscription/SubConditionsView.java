/*
 * A custom ViewGroup that stacks a title, a scrollable HTML text area and two buttons, and passes
 * button taps to a weakly held callback. Children are looked up in onFinishInflate, so the view
 * must be inflated from XML before it is measured or given text. onMeasure measures the scroll
 * view twice: first at full size to read the text's natural height, then capped to the space left
 * after the title, the buttons and a fixed 65 dp allowance. onLayout then places the children
 * top-down from those sizes.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class SubConditionsView  extends ViewGroup {

    private TextView titleTextView;
    private NestedScrollView contentScrollView;
    private TextView contentTextView;
    private TextView negativeButton;
    private TextView positiveButton;

    /**
     * A weak reference keeps this view from holding the callback owner in memory, so get() can
     * return null at any tap.
     */
    private WeakReference<SubConditionsViewCallback> subConditionsViewCallbackWeakReference;
    /**
     * Any clicked view other than the positive button counts as cancel; only the two buttons
     * register this listener.
     */
    private final View.OnClickListener onClickListener = view -> {
        // Taps are dropped when no callback was set or the callback has been garbage collected.
        if(subConditionsViewCallbackWeakReference.get() == null)
            return;
        if (view.getId() == R.id.positive_button) {
            subConditionsViewCallbackWeakReference.get().onAcceptButtonPressed();
        } else {
            subConditionsViewCallbackWeakReference.get().onCancelButtonPressed();
        }
    };

    public SubConditionsView(Context context) {
        super(context);
    }

    public SubConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SubConditionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleTextView = findViewById(R.id.title_text_view);
        this.contentScrollView = findViewById(R.id.content_scroll_view);
        this.contentTextView = this.contentScrollView.findViewById(R.id.content_text_view);
        this.negativeButton = findViewById(R.id.negative_button);
        this.negativeButton.setOnClickListener(onClickListener);
        this.positiveButton = findViewById(R.id.positive_button);
        this.positiveButton.setOnClickListener(onClickListener);

        // This replaces any earlier reference, so setSubConditionsViewCallback must be called
        // after inflation finishes or its callback is lost.
        this.subConditionsViewCallbackWeakReference = new WeakReference<SubConditionsViewCallback>(null);

    }

    public void setSubConditionsViewCallback(SubConditionsViewCallback callback) {
        this.subConditionsViewCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setContentText(String text) {

        // The two-argument fromHtml exists only from API 24; older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            contentTextView.setText(Html.fromHtml(text));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The title and buttons are measured with no limit, so they report their natural size
        // whatever the parent's width.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // This first pass at full parent size gives contentTextView a measured height, which is
        // read below.
        contentScrollView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));


        // Example: parent 1000 px, title 60, button 80 and 65 dp at 130 px leave 1000 - 270 = 730
        // px for the scroll view. The positive button alone stands for the button row.
        int contentScrollViewMaxHeight = parentHeight - (titleTextView.getMeasuredHeight() + positiveButton.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 65));

        //If the content is shorter than the available height, the ScrollView wraps the content.
        if (contentTextView.getMeasuredHeight() < contentScrollViewMaxHeight) {
            contentScrollViewMaxHeight = contentTextView.getMeasuredHeight();
            // With 400 px of text, the scroll view becomes 400 and the whole view shrinks to 60 +
            // 80 + 130 + 400 = 670 px.
            parentHeight = titleTextView.getMeasuredHeight() + positiveButton.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 65) + contentScrollViewMaxHeight;
        }


        // The second pass fixes the scroll view at the final height, so longer text scrolls inside
        // it.
        contentScrollView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentScrollViewMaxHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY)
                ,MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int childLeft;
        int childTop;

        int parentWidth = r - l;

        // The title is centred horizontally, 15 dp below the top.
        childLeft = (parentWidth - titleTextView.getMeasuredWidth()) / 2;
        childTop = Utils.convertDpToPx(getContext(), 15);
        titleTextView.layout(childLeft, childTop, childLeft + titleTextView.getMeasuredWidth(), childTop + titleTextView.getMeasuredHeight());

        childLeft = (parentWidth - contentScrollView.getMeasuredWidth()) / 2;
        // This reads titleTextView.getBottom(), so the title must be laid out first.
        childTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        contentScrollView.layout(childLeft, childTop, childLeft + contentScrollView.getMeasuredWidth(), childTop + contentScrollView.getMeasuredHeight());

        // The negative button's right edge sits 10 dp left of centre, and the positive button's
        // left edge sits 10 dp right of it, leaving a 20 dp gap.
        childLeft = parentWidth / 2 - Utils.convertDpToPx(getContext(), 10) - negativeButton.getMeasuredWidth();
        childTop = contentScrollView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        negativeButton.layout(childLeft, childTop, childLeft + negativeButton.getMeasuredWidth(), childTop + negativeButton.getMeasuredHeight());

        childLeft = parentWidth / 2 + Utils.convertDpToPx(getContext(), 10);
        // The positive button copies the negative button's top, so the negative button must be
        // laid out before it.
        childTop = negativeButton.getTop();
        positiveButton.layout(childLeft, childTop, childLeft + positiveButton.getMeasuredWidth(), childTop + positiveButton.getMeasuredHeight());

    }

    public interface SubConditionsViewCallback {
        void onAcceptButtonPressed();
        void onCancelButtonPressed();
    }
}
