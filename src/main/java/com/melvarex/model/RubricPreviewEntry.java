package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview entry of type RUBRIC_PREVIEW: a horizontal row with the first covers of a rubric
 * (GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW of them) and a link to the whole rubric.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "rubricId"} (string, required), the id of a
 * rubric of the application data.
 */
public class RubricPreviewEntry extends OverviewEntry {

    private static final String RUBRIC_ID = "rubricId";

    public String rubricId;

    public RubricPreviewEntry() {
        super(EntryType.RUBRIC_PREVIEW);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        rubricId = jsonObject.getString(RUBRIC_ID);
    }
}
