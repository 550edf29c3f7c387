package com.melvarex.viewer.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrichments of one page of the document, read from the enrichment file
 * ({@code enrichment/published_v1.json}, see EnrichmentJSONParser): the page's links.
 */
public class DocumentPage {

    /**
     * 0-based page index in the document.
     */
    public final int pageIndex;
    private final List<PageLink> links;

    public DocumentPage(int pageIndex) {
        this.pageIndex = pageIndex;
        this.links = new ArrayList<>();
    }

    public void addLink(PageLink pageLink) {
        links.add(pageLink);
    }

    /**
     * @return the live list of the page's links, in file order
     */
    public List<PageLink> getLinks() {
        return links;
    }

    /**
     * @param relativeX 0 = left edge of the page, 1 = right edge
     * @param relativeY 0 = top edge of the page, 1 = bottom edge
     * @return the last link (the topmost) whose area holds the point, or null
     */
    public PageLink getLinkAtRelativePosition(float relativeX, float relativeY) {
        for (int index = links.size() - 1; index >= 0; index--) {
            if (links.get(index).relativeBounds.contains(relativeX, relativeY)) {
                return links.get(index);
            }
        }
        return null;
    }

    public enum LinkType {
        /**
         * Opens a web page in the browser.
         */
        URL,
        /**
         * Jumps to another page of the document.
         */
        PAGE,
    }

    /**
     * A tappable area of a page.
     */
    public static class PageLink {
        public LinkType type;
        /**
         * Target of a URL link.
         */
        public String url;
        /**
         * 0-based target page of a PAGE link.
         */
        public int targetPageIndex;
        /**
         * Area in fractions of the page's width and height, origin at the top-left corner.
         */
        public final RectF relativeBounds = new RectF();
    }
}
