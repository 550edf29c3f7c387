package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.AppParameters;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.cover.ShortcutCoverView;
import com.melvarex.views.overview.*;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Home tab (issue "Home tab: overview modules and issue covers"): one module per overview entry the
 * kiosk stand-in serves, in order, the subscription offer price, the taps of a rubric shortcut
 * and of the banner, the RSS module's cards scrolled to the feed's last (audio) item, and the
 * kiosk's interstitial ad shown over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverviewFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Told when the start's own ad load has ended with its ad ready. */
    public static class StartAd {
        volatile boolean ready;

        @Subscribe
        public void onDisplayInterstitialEvent(DisplayInterstitialEvent event) {
            ready = true;
        }
    }

    private final StartAd startAd = new StartAd();

    @Before
    public void startApp() throws Exception {
        EventBus.getDefault().register(startAd);
        KioskServer.start();
        TestSupport.bindAppServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Built from the entries once GenericMagDataHolder has loaded them.
        TestSupport.waitFor(() -> !GenericMagDataHolder.getSharedInstance().getOverviewEntries().isEmpty()
                && modules().size() >= GenericMagDataHolder.getSharedInstance().getOverviewEntries().size(), 15000);
    }

    @After
    public void closeApp() {
        EventBus.getDefault().unregister(startAd);
        controller.pause().stop().destroy();
    }

    @Test
    public void overviewHasOneModulePerServedEntryInOrderWithOfferPrice() throws Exception {
        // Fresh install: no feedback sent, no subscription, push on, so every entry adds its module.
        List<Class<?>> expected = new ArrayList<>();
        for (OverviewEntry entry : GenericMagDataHolder.getSharedInstance().getOverviewEntries())
            expected.add(moduleClassFor(entry.entryType));
        List<Class<?>> shown = new ArrayList<>();
        for (View module : modules())
            shown.add(module.getClass());
        assertEquals(expected, shown);

        // The offer comes with the answer of the price query: the monthly one is the cheapest served.
        TestSupport.waitFor(() -> !offerText().isEmpty(), 15000);
        String monthlyPrice = SecureDataHandler.getSecureDataHandler().getPriceForProductId(GenericMagDataHolder.getSharedInstance()
                .getStoreSubscriptionsList().stream().filter(sub -> sub.periodicity == StoreSubscription.Periodicity.MONTHLY).findFirst().get().productId);
        assertFalse(monthlyPrice.isEmpty());
        assertEquals(activity.getString(R.string.offer_per_month, monthlyPrice), offerText());
        ScreenSupport.layout(activity.getWindow().getDecorView());
        assertTrue(moduleOf(SubscriptionHighlightView.class).findViewById(R.id.offer_text_view).getWidth() > 0);

        // Subscribe opens the store offers, also after a collection.
        System.gc();
        Thread.sleep(200);
        moduleOf(SubscriptionHighlightView.class).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("store_subscription_fragment") instanceof StoreSubscriptionFragment);

        // The store prices every subscription, so the kiosk hears of no billing error.
        Thread.sleep(1000);
        assertFalse(KioskServer.requests().stream().anyMatch(request -> request.path.endsWith("/sendMonitoringMessage")
                && "BILLING_ERROR".equals(request.parameters.get("context"))));
    }

    @Test
    public void rubricShortcutAndBannerTapsRunTheirActions() {
        ViewGroup shortcuts = (ViewGroup) moduleOf(RubricShortcutsView.class);
        RubricShortcutEntry entry = (RubricShortcutEntry) GenericMagDataHolder.getSharedInstance().getOverviewEntries()
                .stream().filter(e -> e instanceof RubricShortcutEntry).findFirst().get();
        String rubricId = new ArrayList<>(entry.getAllShortcuts().keySet()).get(1);
        View chip = shortcuts.getChildAt(1);
        assertEquals(entry.getAllShortcuts().get(rubricId), ((TextView) chip).getText().toString());
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        assertTrue(chip.performClick());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentsListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(rubricId, started.getStringExtra("rubricId"));

        // The served banner's action is mozzo://openStoreSubscription: the store offers open.
        assertTrue(moduleOf(BannerView.class).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("store_subscription_fragment") instanceof StoreSubscriptionFragment);
    }

    @Test
    public void rssCardsScrolledToTheEndShowTheirOwnItems() throws Exception {
        RecyclerView cards = moduleOf(RssFeedView.class).findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> cards.getAdapter().getItemCount() == 4, 30000);
        ScreenSupport.layout(activity.getWindow().getDecorView());

        // Scrolled card by card, the cells of the first articles are reused for the last item.
        for (int i = 0; i < 8; i++)
            cards.scrollBy(300, 0);
        View lastCard = cards.getLayoutManager().findViewByPosition(3);
        assertTrue(ScreenSupport.texts(lastCard).contains("Weekly riff: the boogie pattern"));
    }

    /** The featured issue module, inflated with attributes as from a layout, measures. */
    @Test
    public void featuredIssueViewBuiltWithAttributesMeasures() {
        ALaUneView view = new ALaUneView(activity, Robolectric.buildAttributeSet().build());
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(view.getMeasuredHeight() > 0);
    }

    /**
     * A rubric with more issues than its preview holds (as when the kiosk sent only its first
     * page) ends its covers with a "see more" cell, whose text and icon lie inside its panel.
     */
    @Test
    public void seeMoreCellKeepsItsTextAndIconInItsPanel() {
        GenericMagDataHolder.getSharedInstance().removeIssueByContentId("1001");
        EventBus.getDefault().post(new DataLoadedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        ScreenSupport.layout(activity.getWindow().getDecorView());

        ShortcutCoverView cell = ScreenSupport.find(activity.getWindow().getDecorView(), ShortcutCoverView.class);
        View panel = cell.findViewById(R.id.colored_view);
        assertTrue(cell.findViewById(R.id.see_more_text_view).getTop() >= panel.getTop());
        assertTrue(cell.findViewById(R.id.icon_view).getBottom() <= panel.getBottom());
    }

    @Test
    public void webPageShownWhenTheProcessWasKilledClosesOnReturn() {
        // The highlight's Watch button opens its page in the full-screen web dialog.
        moduleOf(BannerWidget.class).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("web_fragment") instanceof FullscreenWebFragment);

        // Its page can no longer be resolved, so the restored dialog closes on the overview.
        restoreAfterProcessDeath();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("web_fragment"));
    }

    @Test
    public void homeTabRestoredBehindAnotherTabTakesTheReloadedOverview() throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_editions);
        shadowOf(Looper.getMainLooper()).idle();

        // The restarted app reloads the overview while the home tab waits, viewless, behind My editions.
        EventBus.getDefault().register(this);
        try {
            restoreAfterProcessDeath();
            TestSupport.waitFor(() -> overviewReloaded, 30000);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(subscriberExceptions.toString(), subscriberExceptions.isEmpty());
    }

    private boolean overviewReloaded;
    private final List<Throwable> subscriberExceptions = new ArrayList<>();

    @Subscribe
    public void onOverviewLoaded(OverviewLoadedEvent event) {
        overviewReloaded = true;
    }

    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        subscriberExceptions.add(event.throwable);
    }

    /** The app is killed in the background and started again from its saved state. */
    private void restoreAfterProcessDeath() {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHighlightTitleColourAndroidCannotReadKeepsTheHomeWhole() {
        // A short "#FFF" colour, which Color.parseColor does not read, arrives with the next load.
        HighlightEntry highlight = (HighlightEntry) GenericMagDataHolder.getSharedInstance().getOverviewEntries()
                .stream().filter(e -> e instanceof HighlightEntry).findFirst().get();
        highlight.titleColor = "#FFF";
        EventBus.getDefault().post(new OverviewLoadedEvent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GenericMagDataHolder.getSharedInstance().getOverviewEntries().size(), modules().size());
        assertEquals(highlight.title, ((TextView) moduleOf(BannerWidget.class).findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void laterAdLoadStartsNoMoreThreads() throws Exception {
        TestSupport.waitFor(() -> KioskServer.requests().stream().anyMatch(request -> request.path.endsWith("/fetchAd")), 15000);
        int dispatchers = volleyDispatchers();
        TestSupport.waitFor(loadAd(AppParameters.CACHE_FILES_PATH)::get, 15000);
        assertEquals(dispatchers, volleyDispatchers());
    }

    @Test
    public void adWhoseImagesCannotBeStoredIsNotReady() throws Exception {
        // The start's own ad load must have ended: it would tell the listener below that an ad is ready.
        TestSupport.waitFor(() -> startAd.ready, 15000);
        // A plain file where the ad's image folder should go: no image can be written.
        File blocked = new File(AppParameters.CACHE_FILES_PATH, "blocked");
        assertTrue(blocked.createNewFile());
        AtomicBoolean ready = loadAd(blocked.getPath());
        for (long end = System.currentTimeMillis() + 5000; !ready.get() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ready.get());
    }

    @Test
    public void interstitialTimerEndingWhileTheAppIsAwayClosesIt() throws Exception {
        showAd();
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(interstitial());
    }

    @Test
    public void interstitialShownWhenTheProcessIsKilledIsGoneOnReturn() throws Exception {
        showAd();
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(interstitial());
    }

    /** Loads the served ad as the start-up does, its images under the folder; true once it is ready. */
    private AtomicBoolean loadAd(String filePath) {
        AtomicBoolean ready = new AtomicBoolean();
        FCAdManager.getInstance(activity).loadInterstitial(new FCAdParams.Builder(AppParameters.FCAD_INTERSTITIAL_ID,
                AppParameters.FCAD_SERVER_URL, filePath).withParameters(new HashMap<>()).listener((type, campaignName) -> ready.set(true)).build());
        return ready;
    }

    /** Loads the ad and shows it, as the app does once it is ready. */
    private void showAd() throws InterruptedException {
        TestSupport.waitFor(loadAd(AppParameters.CACHE_FILES_PATH)::get, 15000);
        FCAdManager.getInstance(activity).displayInterstitial(activity, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(interstitial());
    }

    private Fragment interstitial() {
        return activity.getSupportFragmentManager().findFragmentByTag("interstitial_fragment");
    }

    private static int volleyDispatchers() {
        return (int) Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private static Class<?> moduleClassFor(OverviewEntry.EntryType type) {
        switch (type) {
            case A_LA_UNE: return ALaUneView.class;
            case RUBRIC_SHORTCUT: return RubricShortcutsView.class;
            case SUBSCRIPTION_HIGHLIGHT: return SubscriptionHighlightView.class;
            case RUBRIC_PREVIEW: return HorizontalCoverListWidget.class;
            case HIGHLIGHT: return BannerWidget.class;
            case BANNER: return BannerView.class;
            case ASSOCIATED_APPLICATIONS: return AssociatedApplicationsView.class;
            case SAS_BANNER: return SASBannerLayout.class;
            case RSS_FEED: return RssFeedView.class;
            case INFO: return InfoView.class;
            case WEB_LINKS: return WebLinksView.class;
            default: return UserFeedbackViewV1.class;
        }
    }

    /** The module views of the overview column, without the blank spaces between them. */
    private List<View> modules() {
        List<View> modules = new ArrayList<>();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (!(fragment instanceof OverviewFragment) || fragment.getView() == null)
            return modules;
        ViewGroup container = fragment.getView().findViewById(R.id.container_layout);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).getClass() != View.class)
                modules.add(container.getChildAt(i));
        return modules;
    }

    private View moduleOf(Class<?> type) {
        for (View module : modules())
            if (type.isInstance(module))
                return module;
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String offerText() {
        return ((TextView) moduleOf(SubscriptionHighlightView.class).findViewById(R.id.offer_text_view)).getText().toString();
    }
}
