package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The time-limited preview of one unowned issue: how long it lasts and how much of it was used.
 * Both durations are in seconds. Previews are equal when their content ids are equal.
 * <p>
 * JSON form, one element of "previewsList" in the app's private "previews" file:
 * <pre>
 * { "contentId": "string (required)",
 *   "initialPreviewDuration": int (seconds),
 *   "spentPreviewDuration": long (seconds) }
 * </pre>
 * PreviewManager replaces the stored initial duration with the current one on load.
 */
public class Preview implements JSONParcelable {

    private static final String CONTENT_ID = GenericConst.CONTENT_ID;
    private static final String INITIAL_PREVIEW_DURATION = "initialPreviewDuration";
    private static final String SPENT_PREVIEW_DURATION = "spentPreviewDuration";

    public String contentId;
    /**
     * Length of the whole preview, in seconds.
     */
    public int initialPreviewDuration;
    /**
     * Seconds of the preview already used.
     */
    public long spentPreviewDuration;

    /**
     * Builds a detached, empty preview, to be filled from JSON.
     */
    public Preview() {
    }

    /**
     * Builds an unused preview of that issue.
     */
    public Preview(String contentId, int initialPreviewDuration) {
        this.contentId = contentId;
        this.initialPreviewDuration = initialPreviewDuration;
    }

    /**
     * @throws JSONException when "contentId" is missing
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        contentId = jsonObject.getString(CONTENT_ID);
        initialPreviewDuration = jsonObject.optInt(INITIAL_PREVIEW_DURATION);
        spentPreviewDuration = jsonObject.optLong(SPENT_PREVIEW_DURATION);
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CONTENT_ID, contentId);
            jsonObject.put(INITIAL_PREVIEW_DURATION, initialPreviewDuration);
            jsonObject.put(SPENT_PREVIEW_DURATION, spentPreviewDuration);
        } catch (JSONException exception) {
            // put only throws for a null key or a non-finite number, which no field holds.
            exception.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Preview)) {
            return false;
        }
        return TextUtils.equals(contentId, ((Preview) other).contentId);
    }

    @Override
    public int hashCode() {
        return contentId == null ? 0 : contentId.hashCode();
    }
}
