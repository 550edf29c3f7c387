package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Content of the search options popup ({@code search_options_popup_layout}, id
 * {@code popup_view}): one row per search option, each a title and a choice of values, then the
 * cancel and confirm buttons.
 * <p>
 * The options are an int array in which each value is the index of the chosen value: index 0 is
 * the sort order ({@code search_sort_by_choices}: relevance, date) and index 1 the search mode
 * ({@code search_mode_choices}: all the words, any of the words, the exact phrase). Confirm hands
 * back a new array with the choices made.
 */
public class SearchOptionsPopupView extends LinearLayout {

    /**
     * The choices of each option, in the order of the options array.
     */
    private static final int[] OPTION_CHOICES_ARRAY_IDS = {
            R.array.search_sort_by_choices,
            R.array.search_mode_choices
    };

    private LinearLayout optionsLayout;
    private RadioGroup[] optionRadioGroups;
    private WeakReference<SearchOptionsPopupViewCallback> searchOptionsPopupViewCallbackWeakReference;

    public SearchOptionsPopupView(Context context) {
        super(context);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        optionsLayout = findViewById(R.id.options_layout);
        findViewById(R.id.negative_button).setOnClickListener(onClickListener);
        findViewById(R.id.positive_button).setOnClickListener(onClickListener);

        buildOptionRows();

        // An empty reference means the host is never required to set a callback.
        searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Adds one row per option: its title, then one radio button per choice, whose index in the
     * group is the option value.
     */
    private void buildOptionRows() {
        String[] optionTitles = getResources().getStringArray(R.array.search_option_titles);
        optionRadioGroups = new RadioGroup[OPTION_CHOICES_ARRAY_IDS.length];

        for (int option = 0; option < OPTION_CHOICES_ARRAY_IDS.length; option++) {
            TextView titleTextView = new TextView(getContext());
            titleTextView.setText(optionTitles[option]);
            titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_secondary));
            titleTextView.setPadding(0, Utils.convertDpToPx(getContext(), option == 0 ? 0 : 12), 0, 0);
            optionsLayout.addView(titleTextView);

            RadioGroup radioGroup = new RadioGroup(getContext());
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            for (String choice : getResources().getStringArray(OPTION_CHOICES_ARRAY_IDS[option])) {
                RadioButton radioButton = new RadioButton(getContext());
                // The group checks buttons by id, so each needs its own.
                radioButton.setId(View.generateViewId());
                radioButton.setText(choice);
                radioButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark));
                radioGroup.addView(radioButton);
            }
            optionsLayout.addView(radioGroup);

            optionRadioGroups[option] = radioGroup;
        }
    }

    public void setSearchOptionsPopupViewCallback(SearchOptionsPopupViewCallback searchOptionsPopupViewCallback) {
        searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(searchOptionsPopupViewCallback);
    }

    /**
     * Checks the chosen value of each option; the array holds one value per option row.
     */
    public void setSearchOptions(int[] searchOptions) {
        for (int option = 0; option < optionRadioGroups.length; option++) {
            RadioGroup radioGroup = optionRadioGroups[option];
            radioGroup.check(radioGroup.getChildAt(searchOptions[option]).getId());
        }
    }

    private int[] getSelectedSearchOptions() {
        int[] searchOptions = new int[optionRadioGroups.length];
        for (int option = 0; option < optionRadioGroups.length; option++) {
            RadioGroup radioGroup = optionRadioGroups[option];
            searchOptions[option] = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
        }
        return searchOptions;
    }

    private final OnClickListener onClickListener = view -> {
        SearchOptionsPopupViewCallback callback = searchOptionsPopupViewCallbackWeakReference.get();
        if (callback == null) {
            return;
        }

        if (view.getId() == R.id.positive_button) {
            callback.onConfirmButtonClicked(getSelectedSearchOptions());
        } else {
            callback.onCancelButtonClicked();
        }
    };

    public interface SearchOptionsPopupViewCallback {
        void onConfirmButtonClicked(int[] searchOptions);

        void onCancelButtonClicked();
    }
}
