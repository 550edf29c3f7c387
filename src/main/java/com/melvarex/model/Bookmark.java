package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of an issue bookmarked by the reader. The page number is a 0-based page index (page 1 of
 * the PDF is 0). Two bookmarks are equal when they mark the same page of the same issue.
 * <p>
 * JSON form, one element of the stored bookmarks list:
 * <pre>
 * { "contentId": "string (required)", "pageNumber": int (0-based, required), "label": "string" }
 * </pre>
 */
public class Bookmark implements JSONParcelable {

    private static final String CONTENT_ID = GenericConst.CONTENT_ID;
    private static final String PAGE_NUMBER = "pageNumber";
    private static final String LABEL = "label";

    public String contentId;
    /**
     * 0-based page index.
     */
    public int pageNumber;
    public String label;

    /**
     * Builds an empty bookmark, to be filled from JSON.
     */
    public Bookmark() {
    }

    /**
     * @param pageNumber the 0-based page index
     */
    public Bookmark(String contentId, int pageNumber, String label) {
        this.contentId = contentId;
        this.pageNumber = pageNumber;
        this.label = label;
    }

    /**
     * @throws JSONException when "contentId" or "pageNumber" is missing
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        contentId = jsonObject.getString(CONTENT_ID);
        pageNumber = jsonObject.getInt(PAGE_NUMBER);
        label = jsonObject.optString(LABEL);
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CONTENT_ID, contentId);
            jsonObject.put(PAGE_NUMBER, pageNumber);
            jsonObject.put(LABEL, label);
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
        if (!(other instanceof Bookmark)) {
            return false;
        }
        Bookmark bookmark = (Bookmark) other;
        return pageNumber == bookmark.pageNumber && TextUtils.equals(contentId, bookmark.contentId);
    }

    @Override
    public int hashCode() {
        return 31 * (contentId == null ? 0 : contentId.hashCode()) + pageNumber;
    }
}
