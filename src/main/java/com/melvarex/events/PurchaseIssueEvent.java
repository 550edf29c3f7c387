package com.melvarex.events;

/**
 * Asks for the purchase of the issue with the given content id.
 */
public class PurchaseIssueEvent {
    private final String contentId;

    public PurchaseIssueEvent(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }
}
