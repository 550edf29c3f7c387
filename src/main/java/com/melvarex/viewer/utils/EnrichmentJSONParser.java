package com.melvarex.viewer.utils;

import android.graphics.Color;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.model.DocumentPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the enrichment file ({@code enrichment/published_v1.json}) into the reader's
 * {@link ReaderDataHolder}: one {@link DocumentPage} per enriched page, and the links colour.
 * <pre>
 * { "linkColor": "#RRGGBB" or "#AARRGGBB" (optional; outline of the links, none when missing),
 *   "pages": [
 *     { "page": int (1-based page number),
 *       "links": [
 *         { "type": "url" | "page",
 *           "url": "https://..." (type url),
 *           "targetPage": int (type page, 1-based page number),
 *           "x": float, "y": float, "width": float, "height": float } ] } ] }
 * </pre>
 * x, y, width and height are fractions (0 to 1) of the page's width and height, from its top-left
 * corner. Links of another type are skipped.
 */
public class EnrichmentJSONParser {

    private static final String LINK_COLOR = "linkColor";
    private static final String PAGES = "pages";
    private static final String PAGE = "page";
    private static final String LINKS = "links";
    private static final String TYPE = "type";
    private static final String TYPE_URL = "url";
    private static final String TYPE_PAGE = "page";
    private static final String URL = "url";
    private static final String TARGET_PAGE = "targetPage";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    private EnrichmentJSONParser() {
    }

    /**
     * Adds every enriched page to the current ReaderDataHolder and sets its links colour.
     *
     * @throws JSONException when "pages", a page number or a link's area is missing
     */
    public static void parseJson(JSONObject enrichmentJSONObject) throws JSONException {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();

        String linkColor = enrichmentJSONObject.optString(LINK_COLOR, "");
        if (!linkColor.isEmpty()) {
            try {
                readerDataHolder.setLinkColor(Color.parseColor(linkColor));
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }

        JSONArray pagesJSONArray = enrichmentJSONObject.getJSONArray(PAGES);
        for (int pageIndex = 0; pageIndex < pagesJSONArray.length(); pageIndex++) {
            JSONObject pageJSONObject = pagesJSONArray.getJSONObject(pageIndex);
            DocumentPage documentPage = new DocumentPage(pageJSONObject.getInt(PAGE) - 1);

            JSONArray linksJSONArray = pageJSONObject.optJSONArray(LINKS);
            for (int linkIndex = 0; linksJSONArray != null && linkIndex < linksJSONArray.length(); linkIndex++) {
                JSONObject linkJSONObject = linksJSONArray.getJSONObject(linkIndex);
                DocumentPage.PageLink pageLink = new DocumentPage.PageLink();
                String type = linkJSONObject.optString(TYPE);
                if (TYPE_URL.equals(type)) {
                    pageLink.type = DocumentPage.LinkType.URL;
                    pageLink.url = linkJSONObject.getString(URL);
                } else if (TYPE_PAGE.equals(type)) {
                    pageLink.type = DocumentPage.LinkType.PAGE;
                    pageLink.targetPageIndex = linkJSONObject.getInt(TARGET_PAGE) - 1;
                } else {
                    continue;
                }
                float x = (float) linkJSONObject.getDouble(X);
                float y = (float) linkJSONObject.getDouble(Y);
                pageLink.relativeBounds.set(x, y,
                        x + (float) linkJSONObject.getDouble(WIDTH),
                        y + (float) linkJSONObject.getDouble(HEIGHT));
                documentPage.addLink(pageLink);
            }

            readerDataHolder.addDocumentPageAtIndex(documentPage, documentPage.pageIndex);
        }
    }
}
