package com.melvarex.reader;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;

/**
 * Analytics of the reader: builds the reader's tags and queues them with AnalyticsManager. Each
 * tag carries the publisher code ("code") and the content id ("contentId") of the issue being
 * read, set by ReaderActivity when it opens an issue.
 */
public class ReaderEventsManager {

    private static final String ACTIVATED = "activé";
    private static final String DEACTIVATED = "désactivé";

    private static ReaderEventsManager readerEventsManager;
    private String contentId;
    private String idForPublisher;

    public static ReaderEventsManager getReaderEventsManager() {
        if (readerEventsManager == null) {
            readerEventsManager = new ReaderEventsManager();
        }
        return readerEventsManager;
    }

    private ReaderEventsManager() {
    }

    /**
     * Sets the issue the next tags are about.
     */
    public void setCurrentIssue(String contentId, String idForPublisher) {
        this.contentId = contentId;
        this.idForPublisher = idForPublisher;
    }

    /**
     * The reader options were confirmed.
     */
    public void tagReaderOptions(boolean isNightModeActivated, boolean isTwinViewActivated, boolean isSinglePageActivated) {
        AnalyticTag analyticTag = newIssueTag("options_lecteur");
        analyticTag.addParameter("mode_nuit", isNightModeActivated ? ACTIVATED : DEACTIVATED);
        analyticTag.addParameter("vue_jumelle", isTwinViewActivated ? ACTIVATED : DEACTIVATED);
        analyticTag.addParameter("page_simple", isSinglePageActivated ? ACTIVATED : DEACTIVATED);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    /**
     * A keyword was searched in the issue.
     */
    public void tagSearchKeyword(String keyword) {
        AnalyticTag analyticTag = newIssueTag("recherche_lecteur");
        analyticTag.addParameter("mot_clé", keyword);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    /**
     * The text (reflow) reading was opened.
     *
     * @param pageNumber the number sent as "page"
     */
    public void tagOpenReflowAtPage(int pageNumber) {
        AnalyticTag analyticTag = newIssueTag("lecture_texte_ouverte");
        analyticTag.addParameter("page", String.valueOf(pageNumber));
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    private AnalyticTag newIssueTag(String name) {
        AnalyticTag analyticTag = AnalyticTag.newInstance(name);
        analyticTag.addParameter("code", idForPublisher);
        analyticTag.addParameter("contentId", contentId);
        return analyticTag;
    }
}
