package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One RSS feed of the application, shown as a tab of the RSS section. A feed gathers the items of
 * one or more feed URLs.
 * <p>
 * JSON form read by {@link #fromJSON(JSONObject)}:
 * <pre>
 * { "title": "string (required, the tab title)",
 *   "feedUrls": ["url", ...],
 *   "tagName": "string",
 *   "cellAspectForPhone": "b" | "s" | "&lt;n&gt;b&lt;m&gt;s",
 *   "protectionAlgorithm": "a ProtectionAlgoType name" }
 * </pre>
 * "tagName" is the RSS element read as the item's tags (for example "category"). "cellAspectForPhone"
 * picks the cell size on phones in portrait: "b" all big, "s" all small, "2b3s" two big then three
 * small, repeated; it defaults to "b". "protectionAlgorithm" (GenericConst.PROTECTION_ALGORITHM)
 * names how article links are signed; missing gives no protection. {@code new RssFeed()} is the
 * empty feed returned by failed lookups.
 */
public class RssFeed {

    private String title;
    private final List<String> feedUrls;
    private String tagName;
    private String rssCellAspectForPhone;
    private ProtectionAlgoType protectionAlgoType;

    public RssFeed() {
        feedUrls = new ArrayList<>();
        rssCellAspectForPhone = "b";
        protectionAlgoType = ProtectionAlgoType.NONE;
    }

    /**
     * @throws JSONException when the title is missing
     */
    public static RssFeed fromJSON(JSONObject jsonObject) throws JSONException {
        RssFeed rssFeed = new RssFeed();
        rssFeed.title = jsonObject.getString("title");

        JSONArray urls = jsonObject.optJSONArray("feedUrls");
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                rssFeed.feedUrls.add(urls.getString(i));
            }
        }

        rssFeed.tagName = jsonObject.optString("tagName");
        rssFeed.rssCellAspectForPhone = jsonObject.optString("cellAspectForPhone", "b");
        rssFeed.protectionAlgoType = ProtectionAlgoType.parseName(jsonObject.optString(GenericConst.PROTECTION_ALGORITHM));

        return rssFeed;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the feed's URLs, empty for the empty feed
     */
    public List<String> getFeedUrls() {
        return feedUrls;
    }

    public String getTagName() {
        return tagName;
    }

    public String getRssCellAspectForPhone() {
        return rssCellAspectForPhone;
    }

    public ProtectionAlgoType getProtectionAlgoType() {
        return protectionAlgoType;
    }
}
