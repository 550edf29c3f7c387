/*
 * Stand-in for Smart AdServer: com.smartadserver.android.library.model.SASAdPlacement, the ad
 * placement (site, page, format, keyword targeting). Only the constructor that SASBannerLayout
 * and SASInterstitialHelper look up by reflection, and the check the other stand-ins use.
 */
package com.smartadserver.android.library.model;

/**
 * Where an ad is requested: site id, page id, format id and keyword targeting.
 */
public class SASAdPlacement {
    private final long siteId;
    private final String pageId;
    private final long formatId;
    private final String keywordTargeting;

    public SASAdPlacement(long siteId, String pageId, long formatId, String keywordTargeting) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
        this.keywordTargeting = keywordTargeting;
    }

    /**
     * The stand-in has an ad only for a placement whose site, page and format are all set; any
     * other placement fails to load, as an unknown placement does with the real library.
     */
    public boolean isSet() {
        return siteId > 0 && pageId != null && !pageId.trim().isEmpty() && formatId > 0;
    }

    @Override
    public String toString() {
        return "SASAdPlacement{siteId=" + siteId + ", pageId=" + pageId + ", formatId=" + formatId
                + ", keywordTargeting=" + keywordTargeting + "}";
    }
}
