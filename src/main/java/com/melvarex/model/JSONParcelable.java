package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that travels as JSON: it writes itself to a {@link JSONObject} and fills itself
 * back from one. Objects cross Bundles, fragment arguments and files as the string of
 * {@link #parseToJSON()} and are rebuilt on the other side with a new instance and
 * {@link #fillObjectFromJSON(JSONObject)}, so the two methods must round-trip every field the
 * object needs.
 */
public interface JSONParcelable {

    /**
     * Fills this object's fields from the JSON written by {@link #parseToJSON()} (or by the kiosk
     * web service, for objects served by it).
     *
     * @throws JSONException when a required key is missing or has the wrong type
     */
    void fillObjectFromJSON(JSONObject jsonObject) throws JSONException;

    /**
     * @return a new JSON object holding every field needed to rebuild this object; never null
     */
    JSONObject parseToJSON();
}
