/*
 * Shows the about screen: inflates its layout, then fills the AboutView from fixed app parameters
 * once the activity exists.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.AboutView;

public class AboutFragment extends Fragment {

    private AboutView aboutView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_layout, container, false);

        // Kept in a field because the view is filled later in onActivityCreated, which runs after
        // onCreateView.
        aboutView = rootView.findViewById(R.id.about_view);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);
        // The editor text is only set for a non-empty description, otherwise the view keeps its
        // own default.
        if (!Utils.isEmptyString(AppParameters.ABOUT_VIEW_DESCRIPTION)) {
            aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);
        }

        // The signature flag chooses between loading the label icon and hiding the "developed by"
        // text.
        if (AppParameters.IS_SIGNATURE_VISIBLE) {
            aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
        } else {
            aboutView.hideDevelopedByTextView();
        }
    }
}
