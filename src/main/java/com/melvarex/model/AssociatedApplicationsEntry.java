package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview entry of type ASSOCIATED_APPLICATIONS: a title, a description and a pager with one page
 * per application of the publisher.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "title"} and {@code "description"} (optional
 * strings) and {@code "applications"}, an array of objects in the {@link AssociatedApplication}
 * form, in page order.
 */
public class AssociatedApplicationsEntry extends OverviewEntry {

    private static final String APPLICATIONS = "applications";

    public String title;
    public String description;
    private final List<AssociatedApplication> associatedApplicationList;

    public AssociatedApplicationsEntry() {
        super(EntryType.ASSOCIATED_APPLICATIONS);
        associatedApplicationList = new ArrayList<>();
    }

    public List<AssociatedApplication> getAssociatedApplicationList() {
        return associatedApplicationList;
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");

        JSONArray applications = jsonObject.optJSONArray(APPLICATIONS);

        if (applications == null) {
            return;
        }

        for (int i = 0; i < applications.length(); i++) {
            AssociatedApplication associatedApplication = new AssociatedApplication();
            associatedApplication.fillObjectFromJSON(applications.getJSONObject(i));
            associatedApplicationList.add(associatedApplication);
        }
    }
}
