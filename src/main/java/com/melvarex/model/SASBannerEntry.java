package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview entry of type SAS_BANNER: a Smart AdServer banner of the site AppParameters.SAS_SITE_ID.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "pageId"} (string, required) and
 * {@code "formatId"} (integer, required).
 */
public class SASBannerEntry extends OverviewEntry {

    public String pageId;
    public long formatId;

    public SASBannerEntry() {
        super(EntryType.SAS_BANNER);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        pageId = jsonObject.getString("pageId");
        formatId = jsonObject.getLong("formatId");
    }
}
