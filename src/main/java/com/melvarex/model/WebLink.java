package com.melvarex.model;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;

import org.json.JSONObject;

/**
 * One link of a WEB_LINKS overview entry.
 * <p>
 * JSON form, all keys optional strings:
 * <pre>
 * { "label": "string", "iconUrl": "url",
 *   "action": "mozzo://openWebPageInternally||url=https://...",
 *   "protectionAlgorithm": "a ProtectionAlgoType name" }
 * </pre>
 * "action" is a "mozzo://" action link (an internal page opens with the label as its title).
 * "protectionAlgorithm" (GenericConst.PROTECTION_ALGORITHM) names how the link's URL is signed; it
 * is read with ProtectionAlgoType.parseName, a missing value giving no protection.
 */
public class WebLink {

    public String label;
    public String iconURL;
    public UIAction action;
    public ProtectionAlgoType protectionAlgoType;

    public void fillObjectFromJSON(JSONObject jsonObject) {
        label = jsonObject.optString("label");
        iconURL = jsonObject.optString("iconUrl");
        action = UIActionParser.parseUIAction(jsonObject.optString("action"));
        protectionAlgoType = ProtectionAlgoType.parseName(jsonObject.optString(GenericConst.PROTECTION_ALGORITHM));
    }
}
