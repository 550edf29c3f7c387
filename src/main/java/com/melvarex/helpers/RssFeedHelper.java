/*
 * Loads one or more RSS feeds in two phases. First each source's encrypted local dump is read and
 * parsed, one source after another. Once every dump has been handled, one network request per
 * source is sent, again one after another. Two CountDownLatch objects serve as counters: their
 * remaining count gives the index of the next source, and each step starts the next one from its
 * own completion callback rather than blocking on the latch. A RssFeedLoadedEvent is posted on
 * EventBus when the local phase ends and again when the network phase ends. Fresh network data
 * replaces a source's items and rewrites its dump, and getRssArticleList joins the items of all
 * sources in order.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedHelper extends ContextWrapper {

    /**
     * The file name is built from the MD5 of the source's original URL, so each feed keeps its own
     * dump file.
     */
    private static final String RSS_DUMP_FILE_FORMAT = "rss_dump_file_%s";

    /**
     * Sources not yet handled in the dump phase. The next index is size minus this count.
     */
    private CountDownLatch localFileDownLatch;
    /**
     * Sources not yet handled in the network phase, read the same way as localFileDownLatch.
     */
    private CountDownLatch rssRequestDownLatch;
    /**
     * Elements with this name have their text added to the item's tag list. While it is null no
     * element matches, because equalsIgnoreCase(null) returns false.
     */
    private String rssTagName;
    /**
     * Set when any source's items change during the current network round. It is reported in the
     * final event and then reset.
     */
    private boolean updateAvailable;
    /**
     * Shared by both phases and by getRssArticleList. Each load clears it, so only the last
     * requested URLs are kept.
     */
    private final List<RSSFeedSource> feedSourceList = new ArrayList<>();

    public RssFeedHelper(Context base) {
        super(base);
    }

    public void setRssTagName(String rssTagName) {
        this.rssTagName = rssTagName;
    }

    /**
     * Replaces any previous sources with this single URL and starts the dump-then-network chain.
     */
    public void loadRssFeed(String rssFeedURL) {
        if (!feedSourceList.isEmpty())
            feedSourceList.clear();

        RSSFeedSource rssFeedSource = new RSSFeedSource(rssFeedURL);
        feedSourceList.add(rssFeedSource);

        beforeGettingRssFeed();
    }

    /**
     * Each URL becomes its own source, even a repeated one. An empty list gives latches of 0, so
     * getDumpedRssFeed returns at once and no event is posted.
     */
    public void loadRssFeeds(List<String> rssFeedURLList) {
        if (!feedSourceList.isEmpty())
            feedSourceList.clear();

        for (String rssFeedURL : rssFeedURLList) {
            RSSFeedSource rssFeedSource = new RSSFeedSource(rssFeedURL);
            feedSourceList.add(rssFeedSource);
        }

        beforeGettingRssFeed();
    }

    /**
     * Both latches must be recreated before the chain starts, because every step derives its
     * source index from them.
     */
    private void beforeGettingRssFeed() {
        localFileDownLatch = new CountDownLatch(feedSourceList.size());
        rssRequestDownLatch = new CountDownLatch(feedSourceList.size());

        getDumpedRssFeed();
    }

    /**
     * Builds a new list on each call, with items in source order and each source's items in feed
     * order.
     */
    public List<RssFeedItem> getRssArticleList() {
        List<RssFeedItem> rssFeedItemList = new ArrayList<>();

        for (RSSFeedSource rssFeedSource : feedSourceList) {
            rssFeedItemList.addAll(rssFeedSource.rssFeedItemList);
        }

        return rssFeedItemList;
    }

    private void getDumpedRssFeed() {
        // With 3 sources, a count of 3 gives index 0. After one countDown the count is 2, which
        // gives index 1.
        int pos = (int) (feedSourceList.size() - localFileDownLatch.getCount());
        if (pos >= feedSourceList.size()) return;

        final RSSFeedSource currentRssFeedSource = feedSourceList.get(pos);

        final String rssFeedDumpFileTitle = getFeedDumpFileTitle(currentRssFeedSource.urlTag);

        Utils.executeTask(this,
                new TaskDelegate() {
                    @Override
                    public String executeAsynchronously() {
                        try {
                            // An IOException is reported and turned into an empty string, which
                            // the completion step treats as having no dump.
                            return GenericFileUtils.readEncryptedFileFromExternalStorage(AppParameters.OFFLINE_FILES_PATH, rssFeedDumpFileTitle);
                        } catch (IOException e) {
                            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                        }
                        return "";
                    }

                    @Override
                    public void executeOnCompletion(String data) {
                        // Empty data gives null, and so does XML that parseRssFeed cannot read.
                        final List<RssFeedItem> dumpedRssFeedList = Utils.isEmptyString(data) ? null : parseRssFeed(data.getBytes());

                        // With no dump data, or a dump that cannot be read, the source keeps the
                        // items it already had.
                        if (dumpedRssFeedList != null) {
                            if (!currentRssFeedSource.rssFeedItemList.isEmpty())
                                currentRssFeedSource.rssFeedItemList.clear();

                            currentRssFeedSource.rssFeedItemList.addAll(dumpedRssFeedList);
                        }
                        // The count must drop before the check below, because the recursive call
                        // reads the new count to find the next source.
                        localFileDownLatch.countDown();

                        if (localFileDownLatch.getCount() == 0) {
                            // The local phase posts only one event, tagged with the last source
                            // and flagged true whether or not any dump was found. The network
                            // phase follows.
                            EventBus.getDefault().post(new RssFeedLoadedEvent(feedSourceList.get(pos).urlTag, true));
                            launchRssRequest();
                        } else {
                            getDumpedRssFeed();
                        }
                    }
                }
        );
    }

    /**
     * The URL tag never changes after construction, even when a redirect changes feedURL, so a
     * source always reads and writes the same dump file.
     */
    private String getFeedDumpFileTitle(String urlTag) {
        return String.format(RSS_DUMP_FILE_FORMAT, Utils.md5(urlTag));
    }

    /**
     * Reuses the sources and items already loaded. Only the network phase is run again, starting
     * from the first source.
     */
    public void refreshRssFeeds() {
        rssRequestDownLatch = new CountDownLatch(feedSourceList.size());

        launchRssRequest();
    }

    private void launchRssRequest() {
        int pos = (int) (feedSourceList.size() - rssRequestDownLatch.getCount());

        if (pos >= feedSourceList.size()) return;

        final RSSFeedSource currentRssFeedSource = feedSourceList.get(pos);

        final String rssFeedDumpFileTitle = getFeedDumpFileTitle(currentRssFeedSource.urlTag);

        InputStreamRequest rssRequest = new InputStreamRequest(
                currentRssFeedSource.feedURL,
                inputStreamResponse -> {
                    // The dump is stored as this string, built with the platform default charset,
                    // while parsing works on the raw bytes.
                    final String data = new String(inputStreamResponse);

                    List<RssFeedItem> newRssFeedList = parseRssFeed(inputStreamResponse);

                    // Items are replaced and the dump rewritten only when the answer could be read
                    // and the new list differs element by element, in order.
                    if (newRssFeedList != null && !currentRssFeedSource.rssFeedItemList.equals(newRssFeedList)) {
                        if (!currentRssFeedSource.rssFeedItemList.isEmpty())
                            currentRssFeedSource.rssFeedItemList.clear();

                        currentRssFeedSource.rssFeedItemList.addAll(newRssFeedList);

                        // The dump is rewritten only when the items changed, so it matches what
                        // the list shows.
                        GenericFileUtils.saveEncryptedDataInExternalStorageAsynchronously(this, AppParameters.OFFLINE_FILES_PATH,
                                rssFeedDumpFileTitle, data, null);

                        // Once set, the flag stays true for the rest of the round, even if later
                        // sources bring nothing new.
                        updateAvailable = true;
                    }

                    rssRequestDownLatch.countDown();
                    if (rssRequestDownLatch.getCount() == 0) {
                        // The final event carries the last source's tag and the flag gathered over
                        // all sources. Resetting the flag makes the next refresh start from false.
                        EventBus.getDefault().post(new RssFeedLoadedEvent(currentRssFeedSource.urlTag, updateAvailable));
                        updateAvailable = false;
                    } else {
                        launchRssRequest();
                    }

                },
                error -> {
                    NetworkResponse networkResponse = error.networkResponse;
                    // On a 301 or 302 the source's URL becomes the Location header. The latch is
                    // not counted down, so the recursive call below sends the same source again.
                    if (networkResponse != null && (networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM || networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                        currentRssFeedSource.feedURL = networkResponse.headers.get("Location");
                    } else {
                        // Any other error skips the source and keeps its current items.
                        rssRequestDownLatch.countDown();

                        if (rssRequestDownLatch.getCount() == 0) {
                            // When the failed source is the last one, the closing event is posted
                            // with false.
                            EventBus.getDefault().post(new RssFeedLoadedEvent(currentRssFeedSource.urlTag, false));
                            return;
                        }
                    }

                    launchRssRequest();
                }
        );

        // The timeout is 10 s with at most one retry. Volley adds timeout times the multiplier
        // before retrying, so the retry waits up to 20 s.
        rssRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                1,
                1f));
        // The tag is the URL this attempt uses, so the request can be matched through the queue's
        // cancelAll with that URL.
        rssRequest.setTag(currentRssFeedSource.feedURL);

        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(rssRequest);
    }

    /**
     * Returns null when the XML cannot be read, so that the items in place are kept.
     */
    private List<RssFeedItem> parseRssFeed(byte[] byteArray) {
        InputStream inputStream = new ByteArrayInputStream(byteArray);
        List<RssFeedItem> rssFeedList = null;
        try {
            // A NumberFormatException from commentsCount is caught here too, so one bad count
            // discards the whole feed.
            rssFeedList = parseFeed(inputStream);
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        return rssFeedList;
    }

    /**
     * Reads the XML as a flat stream of events and keeps one variable per field, where the last
     * value seen wins. Each closing item tag turns the gathered values into a RssFeedItem and then
     * resets them. Values read before the first item, such as a channel-level title, stay set and
     * reach the first item unless it has its own.
     */
    public List<RssFeedItem> parseFeed(InputStream inputStream) throws XmlPullParserException,
            IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        factory.setNamespaceAware(false);
        // A null encoding lets the parser detect the encoding from the document.
        parser.setInput(inputStream, null);
        List<RssFeedItem> feedItemList = new ArrayList<>();
        List<String> tagsList = new ArrayList<>();
        long publishedOn = 0;
        String description = "";
        String author = "";
        String authorDescription = "";
        String text = "";
        String guid = "";
        String type = "";
        String title = "";
        String subtitle = "";
        String imageLink = "";
        String articleLink = "";
        String articleFreeLink = "";
        String articlePaidLink = "";
        String mediaUrl = "";
        String duration = "";
        String accessPermission = "";
        String comments = "";
        int commentsCount = 0;
        // True between the opening and closing image tags. Inside it, url sets the image link and
        // link is not taken as the article link.
        boolean isImage = false;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName returns null for TEXT events, but it is only used for START_TAG and END_TAG.
            String tagname = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (tagname.equalsIgnoreCase("image")) {
                        isImage = true;
                    } else if (tagname.equalsIgnoreCase("enclosure")) {
                        // Attributes are only exposed at the start tag.
                        final String enclosureType = parser.getAttributeValue("", "type");
                        final String enclosureUrl = parser.getAttributeValue("", "url");

                        // An enclosure without a type is ignored. Otherwise a type containing
                        // "image" sets imageLink and one containing "audio" sets mediaUrl, so
                        // "audio/mpeg" fills mediaUrl.
                        if (Utils.isEmptyString(enclosureType))
                            break;

                        if (enclosureType.trim().contains("image"))
                            imageLink = enclosureUrl.trim();
                        else if (enclosureType.trim().contains("audio"))
                            mediaUrl = enclosureUrl.trim();
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Holds the latest text event, which next() also reports for CDATA. A closing
                    // tag reads this value, so an element with no text of its own gets the text
                    // before it, usually whitespace that trims to empty.
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (tagname.equalsIgnoreCase("guid")) {
                        guid = text.trim();
                    } else if (tagname.equalsIgnoreCase("type")) {
                        type = text.trim();
                    } else if (tagname.equalsIgnoreCase(rssTagName)) {
                        tagsList.add(text.trim());
                    } else if (tagname.equalsIgnoreCase("title")) {
                        title = text.trim();
                    } else if (tagname.equalsIgnoreCase("subtitle")) {
                        subtitle = text.trim();
                    } else if (tagname.equalsIgnoreCase("author")) {
                        author = text.trim();
                    } else if (tagname.equalsIgnoreCase("authorDescription")) {
                        authorDescription = text.trim();
                    } else if (tagname.equalsIgnoreCase("link")) {
                        if (!isImage)
                            articleLink = text.trim();
                    } else if (tagname.equalsIgnoreCase("link_free")) {
                        articleFreeLink = text.trim();
                    } else if (tagname.equalsIgnoreCase("link_paid")) {
                        articlePaidLink = text.trim();
                    } else if (tagname.equalsIgnoreCase("description")) {
                        description = text.trim();
                    } else if (tagname.equalsIgnoreCase("commentsCount")) {
                        // The "0" prefix turns empty text into 0 ("12" becomes "012", which is
                        // 12). Non-digit text throws NumberFormatException, so the feed is not read.
                        commentsCount = Integer.parseInt("0" + text.trim());
                    } else if (tagname.equalsIgnoreCase("comments")) {
                        comments = text.trim();
                    } else if (tagname.equalsIgnoreCase("accessPermission")) {
                        accessPermission = text.trim();
                    } else if (tagname.equalsIgnoreCase("duration")) {
                        duration = text.trim();
                    } else if (tagname.equalsIgnoreCase("pubDate")) {
                        // An empty pubDate gives the current time. Any other text is parsed, and
                        // if that fails it also falls back to the current time.
                        publishedOn = Utils.isEmptyString(text) ? System.currentTimeMillis() : convertRssDateToTimestamp(text.trim());
                    } else if (isImage && tagname.equalsIgnoreCase("url")) {
                        imageLink = text.trim();
                    } else if (tagname.equalsIgnoreCase("image")) {
                        isImage = false;
                    } else if (tagname.equalsIgnoreCase("item")) {
                        // Every field, text included, is reset after the item is stored, so values
                        // do not carry from one item into the next.
                        RssFeedItem rssFeedItem = new RssFeedItem(guid);
                        rssFeedItem.rssFeedItemType = RssFeedItem.FeedItemType.fromString(type);
                        rssFeedItem.getTagsList().addAll(tagsList);
                        rssFeedItem.title = title;
                        rssFeedItem.subtitle = subtitle;
                        rssFeedItem.author = author;
                        rssFeedItem.authorDescription = authorDescription;
                        rssFeedItem.description = description;
                        rssFeedItem.commentsCount = commentsCount;
                        rssFeedItem.commentsURL = comments;
                        rssFeedItem.imageLink = imageLink;
                        rssFeedItem.publishedOn = publishedOn;
                        rssFeedItem.articleLink = articleLink;
                        rssFeedItem.articleFreeLink = articleFreeLink;
                        rssFeedItem.articlePaidLink = articlePaidLink;
                        rssFeedItem.mediaUrl = mediaUrl;
                        // The duration text is converted from an hour string to milliseconds.
                        rssFeedItem.duration = Utils.hourStringToMilliSeconds(duration);
                        rssFeedItem.accessPermission = RssFeedItem.AccessPermission.fromString(accessPermission);
                        feedItemList.add(rssFeedItem);
                        tagsList.clear();
                        publishedOn = 0;
                        description = "";
                        author = "";
                        authorDescription = "";
                        text = "";
                        guid = "";
                        type = "";
                        title = "";
                        subtitle = "";
                        imageLink = "";
                        articleLink = "";
                        articleFreeLink = "";
                        articlePaidLink = "";
                        mediaUrl = "";
                        duration = "";
                        accessPermission = "";
                        comments = "";
                        commentsCount = 0;
                    }
                    break;
            }
            eventType = parser.next();
        }
        inputStream.close();

        return feedItemList;
    }

    /**
     * Tries the RSS pubDate pattern, then an ISO-style one. If both fail, the date stays new
     * Date(), so the result is the current time. Day and month names are matched in English,
     * as RSS writes them.
     */
    private long convertRssDateToTimestamp(String rssDate) {
        // In this pattern kk reads hours as 1 to 24, and Z accepts a numeric offset or a zone
        // name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
        Date date = new Date();
        try {
            date = dateFormat.parse(rssDate);
        } catch (ParseException e) {
            Log.d("RSS Date Format ERROR", e.getMessage());
            // The offset's colon is dropped so that Z reads it as hours and minutes, either sign.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            try {
                // The regex matches only an offset at the end of the string, so "+02:00" becomes
                // "+0200".
                date = dateFormat.parse(rssDate.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2"));
            } catch (ParseException ex) {
                Log.d("RSS Date Format ERROR", ex.getMessage());
            }
        }
        // The Calendar round trip returns the same instant in milliseconds as the parsed Date.
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        return c.getTimeInMillis();
    }

    /**
     * One feed to load. urlTag keeps the first URL as a fixed identity for the dump name and for
     * events, while feedURL can change on a redirect. The item list is never reassigned, only
     * cleared and refilled.
     */
    private static class RSSFeedSource {
        private final String urlTag;
        private final List<RssFeedItem> rssFeedItemList;
        private String feedURL;

        RSSFeedSource(String feedURL) {
            this.feedURL = feedURL;
            this.urlTag = feedURL;
            rssFeedItemList = new ArrayList<>();
        }
    }
}
