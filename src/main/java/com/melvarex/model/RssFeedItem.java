package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One item of an RSS feed, built by RssFeedHelper from the feed's XML. Per &lt;item&gt;, the elements
 * read are (case ignored):
 * <ul>
 * <li>{@code guid}: the item id ({@link #getRssItemId()}), also the id an article purchase
 * unlocks;</li>
 * <li>{@code type}: "WEB" (an article, the default) or "AUDIO" (a podcast), see
 * {@link FeedItemType};</li>
 * <li>the feed's tag element (RssFeed "tagName", for example {@code category}), repeatable: the
 * tags;</li>
 * <li>{@code title}, {@code subtitle}, {@code author}, {@code authorDescription},
 * {@code description};</li>
 * <li>{@code link}, {@code link_free}, {@code link_paid}: the article page, its free version and
 * its paid version;</li>
 * <li>{@code commentsCount} (digits) and {@code comments} (the comments page URL);</li>
 * <li>{@code accessPermission}: FREE, EDITOR_SUBSCRIBERS, STORE_SUBSCRIBERS or ALL_SUBSCRIBERS, see
 * {@link AccessPermission};</li>
 * <li>{@code duration}: "HH:mm:ss" or "mm:ss" for audio items;</li>
 * <li>{@code pubDate}: "EEE, dd MMM yyyy kk:mm:ss Z";</li>
 * <li>{@code <image><url>} or {@code <enclosure type="image/..." url="..."/>}: the image;
 * {@code <enclosure type="audio/..." url="..."/>}: the audio file.</li>
 * </ul>
 */
public class RssFeedItem {

    /**
     * The kind of item, from the &lt;type&gt; element: "WEB" or "AUDIO" (case ignored). A missing or
     * unknown type gives WEB.
     */
    public enum FeedItemType {
        WEB,
        AUDIO;

        public static FeedItemType fromString(String type) {
            for (FeedItemType feedItemType : values()) {
                if (feedItemType.name().equalsIgnoreCase(type)) {
                    return feedItemType;
                }
            }
            return WEB;
        }
    }

    /**
     * Who may open the item, from the &lt;accessPermission&gt; element (case ignored). An item
     * without the element is FREE.
     */
    public enum AccessPermission {
        FREE,
        EDITOR_SUBSCRIBERS,
        STORE_SUBSCRIBERS,
        ALL_SUBSCRIBERS;

        /**
         * @return the permission with that name; FREE for an empty value; null for an unknown value,
         * which no access check accepts
         */
        public static AccessPermission fromString(String permission) {
            if (TextUtils.isEmpty(permission)) {
                return FREE;
            }

            for (AccessPermission accessPermission : values()) {
                if (accessPermission.name().equalsIgnoreCase(permission)) {
                    return accessPermission;
                }
            }
            return null;
        }
    }

    private final String rssItemId;
    private final List<String> tagsList;

    public FeedItemType rssFeedItemType;
    public String title;
    public String subtitle;
    public String author;
    public String authorDescription;
    public String description;
    public int commentsCount;
    public String commentsURL;
    public String imageLink;
    /**
     * Publication time in milliseconds.
     */
    public long publishedOn;
    public String articleLink;
    public String articleFreeLink;
    public String articlePaidLink;
    public String mediaUrl;
    /**
     * Audio length in milliseconds.
     */
    public long duration;
    public AccessPermission accessPermission;

    /**
     * @param guid the item's &lt;guid&gt;
     */
    public RssFeedItem(String guid) {
        rssItemId = guid;
        tagsList = new ArrayList<>();
    }

    public String getRssItemId() {
        return rssItemId;
    }

    /**
     * @return the item's tags, a mutable list
     */
    public List<String> getTagsList() {
        return tagsList;
    }

    /**
     * Items are equal when every field is equal, so a changed feed is told from the one in place.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RssFeedItem)) return false;
        RssFeedItem that = (RssFeedItem) o;
        return commentsCount == that.commentsCount
                && publishedOn == that.publishedOn
                && duration == that.duration
                && rssFeedItemType == that.rssFeedItemType
                && accessPermission == that.accessPermission
                && TextUtils.equals(rssItemId, that.rssItemId)
                && tagsList.equals(that.tagsList)
                && TextUtils.equals(title, that.title)
                && TextUtils.equals(subtitle, that.subtitle)
                && TextUtils.equals(author, that.author)
                && TextUtils.equals(authorDescription, that.authorDescription)
                && TextUtils.equals(description, that.description)
                && TextUtils.equals(commentsURL, that.commentsURL)
                && TextUtils.equals(imageLink, that.imageLink)
                && TextUtils.equals(articleLink, that.articleLink)
                && TextUtils.equals(articleFreeLink, that.articleFreeLink)
                && TextUtils.equals(articlePaidLink, that.articlePaidLink)
                && TextUtils.equals(mediaUrl, that.mediaUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rssItemId, title, publishedOn);
    }
}
