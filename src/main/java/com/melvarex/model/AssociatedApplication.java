package com.melvarex.model;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another application of the publisher, shown as one page of an ASSOCIATED_APPLICATIONS overview
 * entry.
 * <p>
 * JSON form, read by {@link #fillObjectFromJSON(JSONObject)} and written back unchanged by
 * {@link #parseToJSON()} (the pager passes applications to its pages in this form):
 * <pre>
 * { "label": "string", "description": "string", "iconUrl": "url",
 *   "action": "mozzo://openApplication||storeUrl=https://..." }
 * </pre>
 * All keys are optional strings. "action" is a "mozzo://" action link; a tap runs it (an
 * OPEN_APPLICATION action opens its storeUrl in the browser).
 */
public class AssociatedApplication {

    private static final String LABEL = "label";
    private static final String DESCRIPTION = "description";
    private static final String ICON_URL = "iconUrl";
    private static final String ACTION = "action";

    public String label;
    public String description;
    public String iconURL;
    public UIAction action;
    /**
     * The action link as served, kept so parseToJSON gives back the same JSON.
     */
    private String actionLink;

    public AssociatedApplication() {
        actionLink = "";
        action = new UIAction(UIAction.UIActionType.NONE);
    }

    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LABEL, label);
            jsonObject.put(DESCRIPTION, description);
            jsonObject.put(ICON_URL, iconURL);
            jsonObject.put(ACTION, actionLink);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which this object never holds
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        label = jsonObject.optString(LABEL);
        description = jsonObject.optString(DESCRIPTION);
        iconURL = jsonObject.optString(ICON_URL);
        actionLink = jsonObject.optString(ACTION);
        action = UIActionParser.parseUIAction(actionLink);
    }
}
