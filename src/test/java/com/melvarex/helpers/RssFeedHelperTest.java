package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;

import com.melvarex.model.RssFeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The RSS dates and durations as the feed's items carry them, read on a device set to French:
 * RSS writes day and month names in English.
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
}
