package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;

import com.melvarex.TestSupport;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RSS dates and durations as the feed's items carry them, read on a device set to French:
 * RSS writes day and month names in English. The enclosures give an item its image and audio. A
 * feed that cannot be read, from the network or from its saved copy, leaves the items in place.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedHelperTest {

    @Test
    public void pubDateAndDurationAreReadWhateverTheDeviceLanguage() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        String rss = "<rss><channel><item><guid>pod-9</guid><type>AUDIO</type><title>Slide guitar</title>"
                + "<pubDate>Mon, 04 Mar 2024 09:00:00 +0000</pubDate><duration>01:02:03</duration></item></channel></rss>";
        List<RssFeedItem> items = new RssFeedHelper(RuntimeEnvironment.getApplication())
                .parseFeed(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));

        assertEquals(1, items.size());
        assertEquals(1709542800000L, items.get(0).publishedOn);
        assertEquals(3723000L, items.get(0).duration);
    }

    @Test
    public void enclosuresGiveTheItemsImageAndAudio() throws Exception {
        String rss = "<rss><channel><item><guid>pod-8</guid><type>AUDIO</type>"
                + "<enclosure type=\"image/png\" url=\"https://kiosk.example/images/pod-8.png\"/>"
                + "<enclosure type=\"audio/wav\" url=\"https://kiosk.example/audio/pod-8.wav\"/></item>"
                + "<item><guid>pod-9</guid><type>AUDIO</type>"
                + "<enclosure type=\"image/jpeg\" url=\"https://kiosk.example/images/pod-9.jpg\"></enclosure>"
                + "<enclosure type=\"audio/mpeg\" url=\"https://kiosk.example/audio/pod-9.mp3\"></enclosure></item></channel></rss>";
        List<RssFeedItem> items = new RssFeedHelper(RuntimeEnvironment.getApplication())
                .parseFeed(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));

        assertEquals("https://kiosk.example/images/pod-8.png", items.get(0).imageLink);
        assertEquals("https://kiosk.example/audio/pod-8.wav", items.get(0).mediaUrl);
        assertEquals("https://kiosk.example/images/pod-9.jpg", items.get(1).imageLink);
        assertEquals("https://kiosk.example/audio/pod-9.mp3", items.get(1).mediaUrl);
    }

    @Test
    public void aFeedThatCannotBeReadLeavesTheItemsInPlace() throws Exception {
        KioskServer.start();
        LoadedEvents loadedEvents = new LoadedEvents();
        EventBus.getDefault().register(loadedEvents);

        // The feed's address answers a web page: the saved items stay.
        String pageURL = KioskServer.BASE_URL + "web/maintenance.html";
        saveDump(pageURL, "<rss><channel><item><guid>news-9</guid><title>Saved news</title></item></channel></rss>");
        RssFeedHelper pageHelper = new RssFeedHelper(RuntimeEnvironment.getApplication());
        pageHelper.loadRssFeed(pageURL);
        TestSupport.waitFor(() -> loadedEvents.count(pageURL) == 2, 30000);
        assertEquals(1, pageHelper.getRssArticleList().size());
        assertEquals("Saved news", pageHelper.getRssArticleList().get(0).title);

        // A saved copy whose comment count is no number is not read, and nothing fails.
        String goneURL = KioskServer.BASE_URL + "rss/gone.xml";
        saveDump(goneURL, "<rss><channel><item><guid>news-8</guid><commentsCount>n/a</commentsCount></item></channel></rss>");
        RssFeedHelper goneHelper = new RssFeedHelper(RuntimeEnvironment.getApplication());
        goneHelper.loadRssFeed(goneURL);
        TestSupport.waitFor(() -> loadedEvents.count(goneURL) == 2, 30000);
        assertEquals(0, goneHelper.getRssArticleList().size());

        EventBus.getDefault().unregister(loadedEvents);
    }

    /** Saves the feed as the helper's copy of the feed at that address. */
    private static void saveDump(String feedURL, String rss) {
        GenericFileUtils.saveEncryptedDataInExternalStorage(AppParameters.OFFLINE_FILES_PATH,
                String.format("rss_dump_file_%s", Utils.md5(feedURL)), rss);
    }

    /** The feed loaded events received, by feed address. */
    public static class LoadedEvents {
        private final List<String> tags = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onRssFeedLoaded(RssFeedLoadedEvent e) {
            tags.add(e.getTag());
        }

        long count(String tag) {
            return tags.stream().filter(tag::equals).count();
        }
    }
}
