package com.melvarex.model;

import com.melvarex.actions.UIAction;

import org.json.JSONObject;

/**
 * Overview entry of type INFO: a message over a background image with a button running an action.
 * A lone INFO entry is centred on the screen.
 * <p>
 * JSON keys besides "identifier" and "type", all optional strings: {@code "description"},
 * {@code "buttonTitle"}, {@code "backgroundUrl"} and {@code "action"} (a "mozzo://" action link).
 */
public class InfoEntry extends OverviewEntry {

    public String description;
    public String buttonTitle;
    public String backgroundURL;
    public UIAction action;

    public InfoEntry() {
        super(EntryType.INFO);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) {
        description = jsonObject.optString("description");
        buttonTitle = jsonObject.optString("buttonTitle");
        backgroundURL = jsonObject.optString("backgroundUrl");
        action = parseAction(jsonObject, "action");
    }
}
