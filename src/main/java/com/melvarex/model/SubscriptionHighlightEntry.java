package com.melvarex.model;

import org.json.JSONObject;

/**
 * Overview entry of type SUBSCRIPTION_HIGHLIGHT: a promotion of the store subscriptions, built from
 * the loaded issues and the store subscriptions list.
 * <p>
 * JSON keys: only "identifier" and "type".
 */
public class SubscriptionHighlightEntry extends OverviewEntry {

    public SubscriptionHighlightEntry() {
        super(EntryType.SUBSCRIPTION_HIGHLIGHT);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) {
        // no keys of its own
    }
}
