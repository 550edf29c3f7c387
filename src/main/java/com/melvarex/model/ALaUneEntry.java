package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview entry of type A_LA_UNE: one issue shown large with its buy/read buttons.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "contentId"} (string, required), the content
 * id of a loaded issue. {@code new ALaUneEntry()} is the nil entry returned by failed lookups.
 */
public class ALaUneEntry extends OverviewEntry {

    private static final String CONTENT_ID = "contentId";

    public String contentId;

    public ALaUneEntry() {
        super(EntryType.A_LA_UNE);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        contentId = jsonObject.getString(CONTENT_ID);
    }
}
