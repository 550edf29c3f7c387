/*
 * Supplies a view pager with one fragment per associated application. The outer adapter reads a
 * list given through the setter, and getItem turns each entry into a fragment whose arguments
 * carry that entry as JSON text. Once its view exists, the fragment rebuilds the entry from that
 * text, fills the inflated item view and attaches a click listener that performs the entry's
 * action and sends an analytics tag. setAssociatedApplicationsList has to be called before the
 * pager asks for a count or an item, since the list field starts out null.
 */
package com.melvarex.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.overview.AssociatedApplicationsItemView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationsPagerAdapter extends FragmentStatePagerAdapter {

    public ApplicationsPagerAdapter(FragmentManager fragmentManager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach the
        // resumed state, while the other fragments stay at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Held by reference, so getCount reads the current size of whatever list was last set.
     */
    private List<AssociatedApplication> associatedApplicationsList;

    public void setAssociatedApplicationsList(List<AssociatedApplication> associatedApplicationsList) {
        this.associatedApplicationsList = associatedApplicationsList;
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built on each call, and it carries only the serialized entry, not
        // the entry object itself.
        return AssociatedApplicationFragment.newInstance(associatedApplicationsList.get(position));
    }

    @Override
    public int getCount() {
        return associatedApplicationsList.size();
    }

    /**
     * AssociatedApplicationFragment class is used to display information about associated applications.
     */
    public static class AssociatedApplicationFragment extends Fragment {

        private AssociatedApplicationsItemView associatedApplicationsItemView;

        /**
         * Argument key under which newInstance stores the JSON text and onViewCreated reads it
         * back.
         */
        private static final String APPLICATION_DATA = "applicationData";

        private AssociatedApplication associatedApplication;

        /**
         * Creates a fragment holding the given application, serialized as JSON in its arguments.
         *
         * @return the {@linkplain AssociatedApplicationFragment} created.
         */
        public static AssociatedApplicationFragment newInstance(AssociatedApplication associatedApplication) {
            AssociatedApplicationFragment associatedApplicationFragment = new AssociatedApplicationFragment();

            Bundle bundle = new Bundle();
            // Putting JSON text in the arguments lets the entry survive fragment recreation,
            // because a fragment's arguments bundle is saved and restored along with it.
            bundle.putString(APPLICATION_DATA, associatedApplication.parseToJSON().toString());

            associatedApplicationFragment.setArguments(bundle);

            return associatedApplicationFragment;
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            // attachToRoot is false because the pager attaches the returned view itself; the cast
            // requires the layout's root to be an AssociatedApplicationsItemView.
            associatedApplicationsItemView = (AssociatedApplicationsItemView) layoutInflater.inflate(R.layout.overview_associated_applications_item, viewGroup, false);

            return associatedApplicationsItemView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // These arguments come only from newInstance; a fragment built in any other way would
            // have no arguments here.
            String serializedObject = getArguments().getString(APPLICATION_DATA);
            associatedApplication = new AssociatedApplication();

            // If the JSON is malformed, the stack trace is printed and the method carries on with
            // a fresh object that may be only partly filled.
            try {
                associatedApplication.fillObjectFromJSON(new JSONObject(serializedObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the label, description and icon URL go into the view's data holder; the action
            // stays on the fragment field for the click listener.
            AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter = new AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter();
            associatedApplicationsItemViewAdapter.title = associatedApplication.label;
            associatedApplicationsItemViewAdapter.description = associatedApplication.description;
            associatedApplicationsItemViewAdapter.iconURL = associatedApplication.iconURL;

            associatedApplicationsItemView.fillViewWithData(associatedApplicationsItemViewAdapter);
            associatedApplicationsItemView.setOnClickListener(onClickListener);
        }

        /**
         * Reads associatedApplication when the click happens, and the listener is attached only
         * after onViewCreated has rebuilt that object.
         */
        private final View.OnClickListener onClickListener = v -> {
                UIActionManager.performUIAction(getContext(), associatedApplication.action);

                AnalyticTag analyticTag = AnalyticTag.newInstance("application_associ\u00e9e_ouverte");
                // The tag records the action's "action_url" parameter under the key "url".
                analyticTag.addParameter("url", associatedApplication.action.getParameterValue("action_url"));
                AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
            };
    }

}
