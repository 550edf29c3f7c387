package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Inline search bar of the reader (id reader_search_view in the reader layout, declared there with
 * no children: it inflates its own content). It slides down from the top edge, hands the typed
 * text to its callback when the keyboard's search key is pressed, and offers previous/next result
 * buttons, a results label and a close button. Hidden (GONE) until showViewAnimated.
 */
public class ReaderSearchView extends LinearLayout {

    private EditText searchEditText;
    private TextView resultsTextView;
    private WeakReference<ReaderSearchViewCallback> readerSearchViewCallbackWeakReference;

    private final View.OnClickListener onButtonClickListener = view -> {
        if (view.getId() == R.id.search_close_button) {
            hideViewAnimated();
        }

        ReaderSearchViewCallback callback = readerSearchViewCallbackWeakReference.get();
        if (callback == null) {
            return;
        }

        if (view.getId() == R.id.search_previous_button) {
            callback.onPreviousResultClicked();
        } else if (view.getId() == R.id.search_next_button) {
            callback.onNextResultClicked();
        } else if (view.getId() == R.id.search_close_button) {
            callback.onSearchViewClosed();
        }
    };

    public ReaderSearchView(Context context) {
        super(context);
    }

    public ReaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // Taps on the bar itself must not reach the page under it.
        setClickable(true);
        LayoutInflater.from(getContext()).inflate(R.layout.reader_search_view_layout, this, true);

        searchEditText = findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(onEditorActionListener);
        resultsTextView = findViewById(R.id.search_results_text_view);
        findViewById(R.id.search_previous_button).setOnClickListener(onButtonClickListener);
        findViewById(R.id.search_next_button).setOnClickListener(onButtonClickListener);
        findViewById(R.id.search_close_button).setOnClickListener(onButtonClickListener);

        readerSearchViewCallbackWeakReference = new WeakReference<>(null);
        setVisibility(GONE);
    }

    /**
     * The callback is held weakly; events are dropped while none is set.
     */
    public void setReaderSearchViewCallback(ReaderSearchViewCallback readerSearchViewCallback) {
        this.readerSearchViewCallbackWeakReference = new WeakReference<>(readerSearchViewCallback);
    }

    /**
     * Slides the bar in from above the top edge. Does nothing when it is already shown.
     */
    public void showViewAnimated() {
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        setTranslationY(-getResources().getDimension(R.dimen.toolbar_height));
        animate().setDuration(ReaderParentLayout.ANIMATION_DURATION)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Slides the bar out above the top edge, closes the keyboard, then hides the bar.
     */
    public void hideViewAnimated() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        hideKeyboard();
        animate().setDuration(ReaderParentLayout.ANIMATION_DURATION)
                .translationY(-getResources().getDimension(R.dimen.toolbar_height))
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> setVisibility(GONE));
    }

    /**
     * Focuses the search field and opens the keyboard.
     */
    public void requestFocusForSearchText() {
        searchEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the searched text in the field, e.g. the keyword of a search launched from the index
     * list. Nothing is reported to the callback.
     */
    public void setSearchText(String searchText) {
        searchEditText.setText(searchText);
        searchEditText.setSelection(searchEditText.getText().length());
    }

    /**
     * The results label next to the arrows, e.g. "3/12"; empty or null hides it.
     */
    public void setResultsText(CharSequence resultsText) {
        resultsTextView.setText(resultsText);
        resultsTextView.setVisibility(resultsText == null || resultsText.length() == 0 ? GONE : VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private final TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, keyEvent) -> {
        boolean isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH
                || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN);
        if (!isSearchAction) {
            return false;
        }

        String searchText = textView.getText().toString().trim();
        if (Utils.isEmptyString(searchText)) {
            return true;
        }

        hideKeyboard();
        ReaderSearchViewCallback callback = readerSearchViewCallbackWeakReference.get();
        if (callback != null) {
            callback.onSearchTextSubmitted(searchText);
        }
        return true;
    };

    public interface ReaderSearchViewCallback {
        /**
         * The user asked to search this text in the document (trimmed, never empty).
         */
        void onSearchTextSubmitted(String searchText);

        void onPreviousResultClicked();

        void onNextResultClicked();

        /**
         * The bar was closed; it is already sliding out.
         */
        void onSearchViewClosed();
    }
}
