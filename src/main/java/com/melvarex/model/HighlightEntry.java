package com.melvarex.model;

import com.melvarex.actions.UIAction;

import org.json.JSONObject;

/**
 * Overview entry of type HIGHLIGHT: a coloured banner with a text, an icon and a button running an
 * action.
 * <p>
 * JSON keys besides "identifier" and "type", all optional strings: {@code "title"},
 * {@code "buttonTitle"}, {@code "iconUrl"}, {@code "titleColor"} and {@code "backgroundColor"}
 * (colours as "#RRGGBB" or "#AARRGGBB"), {@code "backgroundUrl"} (an image) and {@code "action"}
 * (a "mozzo://" action link). An internal web page opens with the title as its screen title.
 */
public class HighlightEntry extends OverviewEntry {

    public String title;
    public String buttonTitle;
    public String iconUrl;
    public String titleColor;
    public String backgroundColor;
    public String backgroundURL;
    public UIAction action;

    public HighlightEntry() {
        super(EntryType.HIGHLIGHT);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        buttonTitle = jsonObject.optString("buttonTitle");
        iconUrl = jsonObject.optString("iconUrl");
        titleColor = jsonObject.optString("titleColor");
        backgroundColor = jsonObject.optString("backgroundColor");
        backgroundURL = jsonObject.optString("backgroundUrl");
        action = parseAction(jsonObject, "action");
    }
}
