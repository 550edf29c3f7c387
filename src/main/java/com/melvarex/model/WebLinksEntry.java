package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview entry of type WEB_LINKS: a title, a description and a list of web links.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "title"} and {@code "description"} (optional
 * strings) and {@code "links"}, an array of objects in the {@link WebLink} form, in display order.
 */
public class WebLinksEntry extends OverviewEntry {

    private static final String LINKS = "links";

    public String title;
    public String description;
    private final List<WebLink> webLinkList;

    public WebLinksEntry() {
        super(EntryType.WEB_LINKS);
        webLinkList = new ArrayList<>();
    }

    public List<WebLink> getWebLinkList() {
        return webLinkList;
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");

        JSONArray links = jsonObject.optJSONArray(LINKS);

        if (links == null) {
            return;
        }

        for (int i = 0; i < links.length(); i++) {
            WebLink webLink = new WebLink();
            webLink.fillObjectFromJSON(links.getJSONObject(i));
            webLinkList.add(webLink);
        }
    }
}
