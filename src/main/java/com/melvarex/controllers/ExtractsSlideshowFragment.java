/*
 * Shows issue extracts as a full-screen, swipeable dialog. Its arguments carry a list of JSON
 * strings under "extracts_list" and a starting page under "extract_position". onActivityCreated
 * parses each string into an IssueExtract and gives the list to a state pager adapter. That
 * adapter creates one ExtractFragment per page, passing the extract to it as JSON in its
 * arguments. The page fragment parses it again and loads the cover and label.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.model.JSONParcelable;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.cover.ExtractPageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractsSlideshowFragment extends AppCompatDialogFragment
{

    private ViewPager viewPager;

    public ExtractsSlideshowFragment()
    {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A no-frame dialog with the full-screen theme, so the pager fills the screen.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.extracts_layout, container);

        viewPager = viewGroup.findViewById(R.id.view_pager);

        return viewGroup;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ArrayList<String> extractsList = null;

        if (getArguments() != null)
            extractsList = getArguments().getStringArrayList("extracts_list");

        // Missing arguments or a missing list give an empty pager instead of a crash.
        if (extractsList == null)
            extractsList = new ArrayList<>();

        List<ExtractsSlideshowFragment.IssueExtract> extractList = new ArrayList<>();

        for (String jsonExtract : extractsList)
        {
            ExtractsSlideshowFragment.IssueExtract extract = new ExtractsSlideshowFragment.IssueExtract();

            try
            {
                // If a string is not valid JSON, the JSONObject constructor throws before any
                // field is set. The extract is still added, with null fields, so page positions
                // still match the argument list.
                extract.fillObjectFromJSON(new JSONObject(jsonExtract));

            }

            catch (JSONException e)
            {
                e.printStackTrace();
            }

            extractList.add(extract);
        }

        ExtractsViewPagerAdapter adapter = new ExtractsViewPagerAdapter(getChildFragmentManager());
        adapter.setPageExtractList(extractList);
        viewPager.setAdapter(adapter);
        // getInt returns 0 when the key is missing, so the first page is the default in both
        // branches.
        int extractPosition = getArguments() != null ? getArguments().getInt("extract_position") : 0;
        viewPager.setCurrentItem(extractPosition);
    }

    /**
     * Adds the dialog with commitAllowingStateLoss, so it can be shown after the host has saved
     * its state. That commit can then be lost on restore.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag)
    {
        try
        {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this,tag);
            ft.commitAllowingStateLoss();
        }

        catch (IllegalStateException stateException)
        {
            stateException.printStackTrace();
        }
    }

    public static class ExtractFragment extends Fragment
    {

        private static final String EXTRACT_DATA = "extractData";

        private ExtractPageView extractPageView;

        public ExtractFragment()
        {
            super();
        }

        /**
         * Stores the extract as a JSON string in the arguments, so the page can be recreated by
         * the framework from its Bundle.
         */
        public static ExtractFragment newInstance(ExtractsSlideshowFragment.IssueExtract extract)
        {
            ExtractFragment extractFragment = new ExtractFragment();

            Bundle bundle = new Bundle();
            bundle.putString(EXTRACT_DATA, extract.parseToJSON().toString());

            extractFragment.setArguments(bundle);

            return extractFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            extractPageView = (ExtractPageView)inflater.inflate(R.layout.extract_page_layout, container, false);

            return extractPageView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            // Arguments are set by newInstance.
            String data = getArguments().getString(EXTRACT_DATA);

            IssueExtract issueExtract = new IssueExtract();

            try
            {
                issueExtract.fillObjectFromJSON(new JSONObject(data));
            }

            catch (JSONException e)
            {
                e.printStackTrace();
            }

            extractPageView.loadCover(issueExtract.thumbUrl, issueExtract.extractUrl);
            extractPageView.setExtractLabel(issueExtract.label);
        }
    }

    /**
     * Holds one extract's label, file URL and thumbnail URL, and converts to and from JSON using
     * the keys "label", "extractUrl" and "thumbUrl".
     */
    public static class IssueExtract implements JSONParcelable
    {

        private String label;
        private String extractUrl;
        private String thumbUrl;

        public IssueExtract()
        {
            super();
        }

        public IssueExtract(String extractUrl, String thumbUrl, String label)
        {
            super();

            this.extractUrl = extractUrl;
            this.thumbUrl = thumbUrl;
            this.label = label;
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject)
        {
            // optString returns an empty string for missing keys. So a field that was null when
            // written (and therefore omitted by putOpt) reads back as "" rather than null.
            label = jsonObject.optString("label");
            extractUrl = jsonObject.optString("extractUrl");
            thumbUrl = jsonObject.optString("thumbUrl");
        }

        @Override
        public JSONObject parseToJSON()
        {
            JSONObject extractObject = new JSONObject();

            try
            {
                // putOpt skips null values, so unset fields are left out of the object instead of
                // raising an error.
                extractObject.putOpt("label", label);
                extractObject.putOpt("extractUrl", extractUrl);
                extractObject.putOpt("thumbUrl", thumbUrl);
            }

            catch (JSONException e)
            {
                e.printStackTrace();
            }


            return extractObject;
        }
    }

    private static class ExtractsViewPagerAdapter extends FragmentStatePagerAdapter
    {

        private List<ExtractsSlideshowFragment.IssueExtract> pageExtractList;

        @SuppressWarnings("deprecation")
        public ExtractsViewPagerAdapter(FragmentManager fm)
        {
            // With this behaviour only the page currently shown is moved to the resumed state;
            // neighbouring pages stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void setPageExtractList(List<ExtractsSlideshowFragment.IssueExtract> extractList)
        {
            pageExtractList = extractList;
        }

        @Override
        public Fragment getItem(int i)
        {
            // Creates a new page fragment for each requested position; the state adapter handles
            // saving and restoring the pages.
            return ExtractsSlideshowFragment.ExtractFragment.newInstance(pageExtractList.get(i));
        }

        @Override
        public int getCount()
        {
            // setPageExtractList must be called before the adapter is attached, or this throws on
            // a null list.
            return pageExtractList.size();
        }
    }
}
