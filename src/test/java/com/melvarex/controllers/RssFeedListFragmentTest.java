package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The Podcast feed of the News tab: play on a free episode streams it (PodcastManager and
 * PodcastPlayerService) and brings up the audio player bar with the episode's duration; play on a
 * subscribers-only episode shows the locked notice and plays nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RssFeedListFragmentTest {

    private static final String FREE_EPISODE = "Episode 12: tone is in the fingers";
    private static final String SUBSCRIBER_EPISODE = "Episode 13: inside the tweed amplifier";

    @Test
    public void playingAFreeEpisodeShowsThePlayerBarAndALockedOneDoesNotPlay() throws Exception {
        // The kiosk serves pod-1 as a 4 s WAV; the host's media player is told its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(KioskServer.BASE_URL + "audio/pod-1.wav"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_rss_feed);
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        RecyclerView list = podcastList(activity);
        TestSupport.waitFor(() -> row(list, FREE_EPISODE) != null && row(list, SUBSCRIBER_EPISODE) != null, 30000);

        // Subscribers only: the notice, and nothing plays.
        row(list, SUBSCRIBER_EPISODE).findViewById(R.id.play_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog notice = ScreenSupport.dialogWith(activity.getString(R.string.you_need_editor_subscription));
        assertNotNull(notice);
        notice.dismiss();
        View playerBar = activity.findViewById(R.id.audio_player_view);
        assertEquals(View.GONE, playerBar.getVisibility());

        // Free: it plays and the player bar shows its duration.
        row(list, FREE_EPISODE).findViewById(R.id.play_image_view).performClick();
        TextView duration = playerBar.findViewById(R.id.duration_text_view);
        TestSupport.waitFor(() -> "00:04".contentEquals(duration.getText()), 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the bar's fade-in
        assertEquals(View.VISIBLE, playerBar.getVisibility());
        assertTrue(PodcastManager.getPodcastManager().isAudioPlaying());
        assertEquals("pod-1", PodcastManager.getPodcastManager().getAudioId());
    }

    /** The list of the Podcast feed's page. */
    private static RecyclerView podcastList(MainActivity activity) {
        Fragment parent = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        for (Fragment page : parent.getChildFragmentManager().getFragments())
            if ("Podcast".equals(page.getArguments().getString("title")))
                return page.getView().findViewById(R.id.recycler_view);
        throw new AssertionError("no Podcast page");
    }
}
