package com.melvarex.reader;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.reader.ReaderSearchListItemView.ReaderSearchListItemViewAdapter;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Root view of the index search dialog (reader_search_list_layout): a keyword field that suggests
 * the index keywords, a clear button, and the list of matching contexts. Typing reports the text
 * as a filter, picking a suggestion reports the keyword, and tapping a result reports its
 * position in the list last given to bindSearchResults.
 */
public class ReaderSearchListView extends LinearLayout {

    private AutoCompleteTextView autoCompleteTextView;
    private RecyclerView recyclerView;
    /**
     * The list shown, held by reference like ReaderSearchListAdapter does, so result positions
     * match the caller's list.
     */
    private List<ReaderSearchListItemViewAdapter> shownResultsList;
    private WeakReference<ReaderSearchListViewCallback> readerSearchListViewCallbackWeakReference;

    public ReaderSearchListView(Context context) {
        super(context);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // An empty reference lets the listeners call get() before a callback is set.
        readerSearchListViewCallbackWeakReference = new WeakReference<>(null);

        autoCompleteTextView = findViewById(R.id.auto_complete_text_view);
        autoCompleteTextView.addTextChangedListener(keywordTextWatcher);
        autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            ReaderSearchListViewCallback callback = readerSearchListViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onKeywordSuggestionSelected((String) parent.getItemAtPosition(position));
            }
        });

        findViewById(R.id.clear_button).setOnClickListener(onClearButtonClickListener);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        shownResultsList = new ArrayList<>();
        recyclerView.setAdapter(new ReaderSearchListAdapter(shownResultsList));
    }

    public void setReaderSearchListViewCallback(ReaderSearchListViewCallback readerSearchListViewCallback) {
        this.readerSearchListViewCallbackWeakReference = new WeakReference<>(readerSearchListViewCallback);
    }

    /**
     * The keywords offered as suggestions while typing.
     */
    public void bindAutoCompleteData(List<String> keywords) {
        autoCompleteTextView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, keywords));
    }

    public boolean isAutoCompleteTextViewEmpty() {
        return autoCompleteTextView.getText().length() == 0;
    }

    /**
     * Puts the keyword in the field without opening the suggestions. The text change is reported
     * to onKeywordFilterChanged like typed text.
     */
    public void setSearchKeyword(String keyword) {
        autoCompleteTextView.setText(keyword, false);
        autoCompleteTextView.setSelection(autoCompleteTextView.getText().length());
    }

    /**
     * Shows the given results. The list is kept by reference: the caller must call this again
     * after changing it.
     */
    public void bindSearchResults(List<ReaderSearchListItemViewAdapter> results) {
        if (results != shownResultsList) {
            shownResultsList = results;
            recyclerView.setAdapter(new ReaderSearchListAdapter(shownResultsList));
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Empties the shown list. The caller's list is left as it is.
     */
    public void clearResults() {
        shownResultsList = new ArrayList<>();
        recyclerView.setAdapter(new ReaderSearchListAdapter(shownResultsList));
    }

    private final TextWatcher keywordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            ReaderSearchListViewCallback callback = readerSearchListViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onKeywordFilterChanged(editable.toString());
            }
        }
    };

    private final View.OnClickListener onClearButtonClickListener = view -> {
        // Emptying the field reports an empty filter first, then the clearing itself.
        autoCompleteTextView.setText("", false);
        ReaderSearchListViewCallback callback = readerSearchListViewCallbackWeakReference.get();
        if (callback != null) {
            callback.onSearchTextCleared();
        }
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            ReaderSearchListViewCallback callback = readerSearchListViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onResultClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public interface ReaderSearchListViewCallback {
        /**
         * The text in the field changed (typed, set or cleared).
         */
        void onKeywordFilterChanged(String keywordFilter);

        void onKeywordSuggestionSelected(String keyword);

        void onSearchTextCleared();

        /**
         * @param position the position in the list last given to bindSearchResults
         */
        void onResultClickedAtIndex(int position);
    }
}
