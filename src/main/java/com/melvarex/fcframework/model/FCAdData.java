package com.melvarex.fcframework.model;

/**
 * One FC ad as read by FetchAdJSONParser from the ad server's answer, plus the local paths of its
 * two images once FCAdManager has stored them. The server's JSON:
 * <pre>
 * { "ad":       { "type": "INTERSTITIAL" },
 *   "campaign": { "name": "string", "deliverContent": 0|1 },
 *   "media":    { "enable": 0|1, "duration": seconds (int, 0 = no auto-close),
 *                 "modificationDate": "yyyy-MM-dd HH:mm",
 *                 "orientation": "PORTRAIT_ONLY"|"LANDSCAPE_ONLY"|"ALL",
 *                 "portraitImageURL": "url", "landscapeImageURL": "url", "webLink": "url" } }
 * </pre>
 * A section left out keeps the defaults below.
 */
public class FCAdData {
    public FCAdType adType = FCAdType.UNKNOWN;
    public String campaignName;
    public boolean isContentDelivered;
    public boolean isMediaEnabled;
    public int durationInSeconds;
    /**
     * The media's modification date in milliseconds; it names the folder holding the images.
     */
    public long modificationTimestamp;
    public AdOrientation adOrientation = AdOrientation.ALL;
    public String portraitImageURL;
    public String landscapeImageURL;
    public String redirectionURL;
    /**
     * Local file of the portrait image, set once it is stored.
     */
    public String portraitImagePath;
    /**
     * Local file of the landscape image, set once it is stored.
     */
    public String landscapeImagePath;
}
