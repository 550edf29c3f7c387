package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One article of an issue's reflow (text) version. Its HTML is
 * {@code <issue>/reflow/html/<id>.html}, or the encrypted {@code <id>_encrypt.html}.
 * <p>
 * JSON form, one element of the array in {@code <issue>/reflow/reflow.json}, read by
 * {@link #fillObjectFromJSON(JSONObject)} and written back by {@link #parseToJSON()}:
 * <pre>
 * { "id": "string (required; the HTML file name without extension)",
 *   "title": "string (the article's title, shown in the article list)",
 *   "associatedPages": [int, ...] (required, not empty: 1-based PDF pages the article covers),
 *   "associatedImages": ["path", ...] (the article's gallery images, relative to the reflow
 *                                      folder, for example "images/photo1.jpg") }
 * </pre>
 */
public class ReflowArticle implements JSONParcelable {

    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String ASSOCIATED_PAGES = "associatedPages";
    private static final String ASSOCIATED_IMAGES = "associatedImages";

    /**
     * The article's id, also the name of its HTML file.
     */
    public String id;
    public String title;
    private final List<Integer> associatedPagesNumbers;
    private final ArrayList<String> associatedImages;

    public ReflowArticle() {
        associatedPagesNumbers = new ArrayList<>();
        associatedImages = new ArrayList<>();
    }

    /**
     * @return the 1-based PDF pages the article covers; never null
     */
    public List<Integer> getAssociatedPagesNumbers() {
        return associatedPagesNumbers;
    }

    /**
     * @return the gallery image paths, relative to the reflow folder; never null
     */
    public ArrayList<String> getAssociatedImages() {
        return associatedImages;
    }

    /**
     * @throws JSONException when "id" or "associatedPages" is missing, or a list element has the
     *                       wrong type
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString(ID);
        title = jsonObject.optString(TITLE);

        associatedPagesNumbers.clear();
        JSONArray pages = jsonObject.getJSONArray(ASSOCIATED_PAGES);
        for (int i = 0; i < pages.length(); i++) {
            associatedPagesNumbers.add(pages.getInt(i));
        }

        associatedImages.clear();
        JSONArray images = jsonObject.optJSONArray(ASSOCIATED_IMAGES);
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                associatedImages.add(images.getString(i));
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID, id);
            jsonObject.put(TITLE, title);

            JSONArray pages = new JSONArray();
            for (Integer page : associatedPagesNumbers) {
                pages.put(page.intValue());
            }
            jsonObject.put(ASSOCIATED_PAGES, pages);

            JSONArray images = new JSONArray();
            for (String image : associatedImages) {
                images.put(image);
            }
            jsonObject.put(ASSOCIATED_IMAGES, images);
        } catch (JSONException exception) {
            // put only throws for a null key or a non-finite number, which no field holds.
            exception.printStackTrace();
        }
        return jsonObject;
    }
}
