package com.melvarex.model;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;

import org.json.JSONObject;

/**
 * One entry of the "More" tab menu: settings, bookmarks, support, credits, web pages, restore...
 * <p>
 * JSON form read by {@link #fromJSON(JSONObject)}, all keys optional strings:
 * <pre>
 * { "title": "string", "description": "string", "iconUrl": "url",
 *   "action": "mozzo://openSettingsView" }
 * </pre>
 * "action" is a "mozzo://" action link; the menu handles OPEN_EDITOR_SUBSCRIPTION,
 * OPEN_BOOKMARKS_VIEW, OPEN_SETTINGS_VIEW, OPEN_SUPPORT_VIEW (with url=), OPEN_WEB_PAGE_INTERNALLY
 * (with url=), OPEN_CREDITS_VIEW, RESTORE_PURCHASES and RESET_DATA. The title must not be empty: it
 * becomes the title of the screen the link opens.
 */
public class PlusSectionLink {

    public String title;
    public String description;
    public String iconUrl;
    public UIAction action;

    public static PlusSectionLink fromJSON(JSONObject jsonObject) {
        PlusSectionLink plusSectionLink = new PlusSectionLink();
        plusSectionLink.title = jsonObject.optString("title");
        plusSectionLink.description = jsonObject.optString("description");
        plusSectionLink.iconUrl = jsonObject.optString("iconUrl");
        plusSectionLink.action = UIActionParser.parseUIAction(jsonObject.optString("action"));
        return plusSectionLink;
    }
}
