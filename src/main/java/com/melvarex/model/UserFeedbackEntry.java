package com.melvarex.model;

import com.melvarex.actions.UIAction;

import org.json.JSONObject;

/**
 * Overview entry of type USER_FEEDBACK: a rating invitation. A good rating runs the positive
 * action (typically opening the store page); a poor one asks for a message.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "positiveAction"} (optional string, a
 * "mozzo://" action link).
 */
public class UserFeedbackEntry extends OverviewEntry {

    public UIAction positiveAction;

    public UserFeedbackEntry() {
        super(EntryType.USER_FEEDBACK);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) {
        positiveAction = parseAction(jsonObject, "positiveAction");
    }
}
