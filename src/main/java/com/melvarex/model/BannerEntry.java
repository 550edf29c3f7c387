package com.melvarex.model;

import com.melvarex.actions.UIAction;

import org.json.JSONObject;

/**
 * Overview entry of type BANNER: an image banner (a front image over a background image) running an
 * action when tapped.
 * <p>
 * JSON keys besides "identifier" and "type", all optional strings: {@code "frontImageUrl"},
 * {@code "backImageUrl"} and {@code "action"} (a "mozzo://" action link).
 */
public class BannerEntry extends OverviewEntry {

    public String frontImageURL;
    public String backImageUrl;
    public UIAction action;

    public BannerEntry() {
        super(EntryType.BANNER);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) {
        frontImageURL = jsonObject.optString("frontImageUrl");
        backImageUrl = jsonObject.optString("backImageUrl");
        action = parseAction(jsonObject, "action");
    }
}
