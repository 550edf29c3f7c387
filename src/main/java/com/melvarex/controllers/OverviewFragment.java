/*
 * Builds the overview screen from the ordered list of overview entries in the shared
 * GenericMagDataHolder, turning each entry into a view module appended to OverviewView and sending
 * taps on those modules to UIActionManager as UIActions. The fragment registers on the default
 * EventBus in onCreate and unregisters in onDestroy. Its main-thread subscribers pass data,
 * download, price, unlock, billing and RSS events to the module delegates it keeps in fields and
 * lists. createOverviewFromData is the single build path: it empties the delegate lists and the
 * view, then walks the entries in order. Module callbacks receive an entry identifier and look the
 * entry up again in the data holder, returning early when the lookup is nil.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.ApplicationsPagerAdapter;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.UserFeedbackEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.OverviewView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SASBannerLayout;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.overview.UserFeedbackViewV1;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OverviewFragment extends Fragment
{
    /**
     * Each header button maps to a fixed UIAction type with no parameters. getContext() is read at
     * click time, not when the callback is created.
     */
    private final OverviewView.OverviewViewCallback overviewViewCallback = new OverviewView.OverviewViewCallback()
    {
        @Override
        public void onEditorLoginButtonClicked()
        {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        }

        @Override
        public void onSearchButtonClicked()
        {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW));
        }

        @Override
        public void onCorporateConnectionButtonClicked()
        {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));
        }
    };

    /**
     * Handles the details button of an A_LA_UNE module, which XlCoverDelegate does not cover.
     */
    private final ALaUneView.ALaUneViewCallback aLaUneViewCallback = new ALaUneView.ALaUneViewCallback()
    {
        @Override
        public void onDetailsButtonPressed(String entryId)
        {
            // getAlaUneIssue is called here and again below, so the data holder is queried twice
            // per click.
            if (getAlaUneIssue(entryId).isNil())
                return;

            UIAction openIssueViewAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            // The parameter is the content id of the resolved issue, not the entry identifier that
            // the view passed in.
            openIssueViewAction.addParameter("contentId", getAlaUneIssue(entryId).contentId);

            UIActionManager.performUIAction(getContext(), openIssueViewAction);
        }
    };

    /**
     * The rubric id from the view is forwarded as is, with no lookup in the data holder.
     */
    private final RubricShortcutsView.RubricShortcutsViewCallback rubricShortcutsViewCallback = new RubricShortcutsView.RubricShortcutsViewCallback()
    {
        @Override
        public void onDataClicked(String rubricId)
        {
            UIAction openRubricAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            openRubricAction.addParameter("rubricId", rubricId);

            UIActionManager.performUIAction(getContext(), openRubricAction);
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private final BannerWidget.BannerWidgetCallback bannerWidgetCallback = new BannerWidget.BannerWidgetCallback()
    {
        @Override
        public void onButtonClicked(String entryId)
        {
            // The identifier is expected to come from a HIGHLIGHT entry, because
            // configureHighlightView is the only place this callback is attached. Any other entry
            // type would make the cast below throw ClassCastException.
            if (genericMagDataHolder.getOverviewEntryById(entryId).isNil())
                return;

            HighlightEntry highlightEntry = (HighlightEntry) genericMagDataHolder.getOverviewEntryById(entryId);

            // Pages opened internally also get the entry title under fullscreen_fragment. Other
            // action types are run with only the parameters the entry already holds.
            if (highlightEntry.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY)
                highlightEntry.action.addParameter("fullscreen_fragment", highlightEntry.title);

            // Unlike the header callbacks, the entry actions run against the hosting activity.
            UIActionManager.performUIAction(getActivity(), highlightEntry.action);
        }
    };

    /**
     * Used only by the push banner built in createOverviewFromData. The entry id is ignored and
     * the settings view is always opened.
     */
    private final BannerWidget.BannerWidgetCallback activatePushBannerCallback = new BannerWidget.BannerWidgetCallback()
    {
        @Override
        public void onButtonClicked(String entryId)
        {
            UIActionManager.performUIAction(getActivity(), new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));
        }
    };

    /**
     * Lifecycle: onCreate creates the lists and the SAS delegate, onCreateView sets overviewView,
     * and onActivityCreated sets onBillingEventAction. subscriptionHighlightModuleDelegate and
     * userFeedbackV1ModuleDelegate stay null until an entry of their type is built.
     */
    private OverviewView overviewView;
    private List<XlCoverDelegate> xlCoverDelegateList;
    private List<RubricPreviewModuleDelegate> rubricPreviewModuleDelegateList;
    private SASBannerModuleDelegate sasBannerModuleDelegate;
    private List<RssFeedModuleDelegate> rssFeedModuleDelegateList;
    private SubscriptionHighlightModuleDelegate subscriptionHighlightModuleDelegate;
    private OnBillingEventAction onBillingEventAction;
    private UserFeedbackV1ModuleDelegate userFeedbackV1ModuleDelegate;
    /**
     * Only the first rubric preview built during the fragment's life is passed true.
     * createOverviewFromData does not reset this flag, so after a rebuild no preview receives
     * true.
     */
    private boolean isFirstRubricPreview = true;

    private final BannerView.BannerViewCallback bannerViewCallback = new BannerView.BannerViewCallback()
    {
        @Override
        public void onDataClicked(String entryId)
        {
            // The same lookup-then-cast pattern as the highlight callback applies here. The id
            // must belong to a BannerEntry.
            if (genericMagDataHolder.getOverviewEntryById(entryId).isNil())
                return;

            BannerEntry bannerEntry = (BannerEntry) genericMagDataHolder.getOverviewEntryById(entryId);
            UIActionManager.performUIAction(getActivity(), bannerEntry.action);

        }
    };

    private final AssociatedApplicationsView.AssociatedApplicationsViewCallback associatedApplicationsViewCallback = new AssociatedApplicationsView.AssociatedApplicationsViewCallback()
    {
        @Override
        public void onCallToActionClicked(String entryId)
        {
            // The entry id is ignored. Every associated-applications module opens the same store
            // URL outside the app, and configureAssociatedApplicationsView enables the button only
            // when that URL is non-empty.
            UIAction openWebPage = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            openWebPage.addParameter("action_url", AppParameters.MOZZO_STORE_URL);
            UIActionManager.performUIAction(getActivity(), openWebPage);
        }
    };

    private final InfoView.InfoViewCallback infoViewCallback = new InfoView.InfoViewCallback()
    {
        @Override
        public void onDataClicked(String entryId)
        {
            // The id must resolve to an InfoEntry. A nil result ends the click without any action.
            if (genericMagDataHolder.getOverviewEntryById(entryId).isNil())
                return;

            InfoEntry infoEntry = (InfoEntry) genericMagDataHolder.getOverviewEntryById(entryId);
            UIActionManager.performUIAction(getActivity(), infoEntry.action);
        }
    };

    private final WebLinksView.WebLinksViewCallback webLinksViewCallback = new WebLinksView.WebLinksViewCallback()
    {
        @Override
        public void onWebLinkClicked(String entryId, int webLinkIndex)
        {
            if (genericMagDataHolder.getOverviewEntryById(entryId).isNil())
                return;

            WebLinksEntry webLinksEntry = (WebLinksEntry) genericMagDataHolder.getOverviewEntryById(entryId);
            // The index refers to the entry's web link list, in the same order in which
            // configureWebLinksView added the links to the adapter. For example, index 2 selects
            // the third WebLink. An index outside the list throws IndexOutOfBoundsException.
            WebLink webLink = webLinksEntry.getWebLinkList().get(webLinkIndex);

            if (webLink.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY)
                webLink.action.addParameter("fullscreen_fragment", webLinksEntry.getWebLinkList().get(webLinkIndex).label);

            // The protection type travels to the action as its string form. It is added for every
            // link, whatever the action type.
            webLink.action.addParameter("protection_algorithm", webLink.protectionAlgoType.toString());

            UIActionManager.performUIAction(getActivity(), webLink.action);

            // The analytics tag is sent after the action has been started, and it reads the URL
            // back from the action's action_url parameter.
            AnalyticTag analyticTag = AnalyticTag.newInstance("lien_web_ouvert");
            analyticTag.addParameter("url", webLink.action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }
    };

    /**
     * Holds the process-wide shared instance, assigned in onCreate. Callbacks and build methods
     * read entries and issues from it.
     */
    private GenericMagDataHolder genericMagDataHolder;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // The lists are created once and only cleared on rebuild, so the event handlers can always
        // iterate them.
        xlCoverDelegateList = new ArrayList<>();
        rubricPreviewModuleDelegateList = new ArrayList<>();
        sasBannerModuleDelegate = new SASBannerModuleDelegate();
        rssFeedModuleDelegateList = new ArrayList<>();
        // Registration comes after every field used by the subscribers has been created. Handlers
        // that also need overviewView check it for null, because the view does not exist yet at
        // this point.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root of overview_layout must be an OverviewView, otherwise this cast fails.
        overviewView = (OverviewView) inflater.inflate(R.layout.overview_layout, container, false);
        overviewView.setOverviewViewCallback(overviewViewCallback);
        return overviewView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The billing and unlock handlers use this object only while the fragment is resumed,
        // which always follows this call.
        onBillingEventAction = new OnBillingEventAction(getContext());

        // When entries are already loaded, the screen is built here. Otherwise it waits for
        // OverviewLoadedEvent.
        if (!genericMagDataHolder.getOverviewEntries().isEmpty())
        {
            // post queues the build on the view's message queue, so it runs after the current
            // lifecycle callback has returned.
            overviewView.post(() -> createOverviewFromData());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent overviewLoadedEvent)
    {
        // Each OverviewLoadedEvent rebuilds the whole screen. createOverviewFromData clears old
        // views and delegates first, so repeated events do not duplicate modules. With no view
        // yet (a fragment restored on the back stack), onActivityCreated builds it later.
        if (overviewView != null)
            createOverviewFromData();

        // The feedback invite is offered only while the data holder reports that startup has not
        // completed. It is offered after the screen is rebuilt.
        if (!genericMagDataHolder.isAppStartupCompleted())
            processUserFeedbackInvite();
    }

    private void processUserFeedbackInvite()
    {
        UserFeedbackManager userFeedbackManager = new UserFeedbackManager(getContext());

        // The popup is a child fragment of this fragment, shown under the given tag.
        if (userFeedbackManager.isUserFeedbackAvailable())
            new UserFeedbackPopup().show(getChildFragmentManager(), "user_feedback_fragment");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent pushActivationEvent)
    {
        // Finds the push banner by the same string tag set when it was added in
        // createOverviewFromData; the two must stay identical. With no view yet there is no
        // banner, and the later build reads the new setting.
        if (overviewView == null)
            return;

        // findViewWithTag compares against each view's unkeyed tag, which is why the push banner
        // is tagged with setTag(Object) and not under view_tag_key.
        View pushActivateBannerView = overviewView.findViewWithTag(getString(R.string.activate_push_description));
        overviewView.removeChildView(pushActivateBannerView);
    }

    private void createOverviewFromData()
    {
        // Header buttons are set from AppParameters on every build, before any module is added.
        overviewView.setEditorSubscriptionButtonVisible(AppParameters.EDITOR_SUBSCRIPTION_ENABLED);
        overviewView.setSearchButtonVisible(AppParameters.SEARCH_MODE == SearchMode.WEB);
        overviewView.setCorporateSignInButtonVisible(AppParameters.IS_APPLICATION_A_CORPORATE);

        // The delegates of the previous build are dropped before the view is cleared, so later
        // events no longer reach modules that are gone. The SAS delegate, the subscription
        // highlight delegate and the user feedback delegate are not reset here.
        if (!xlCoverDelegateList.isEmpty())
            xlCoverDelegateList.clear();

        if (!rubricPreviewModuleDelegateList.isEmpty())
            rubricPreviewModuleDelegateList.clear();

        if (!rssFeedModuleDelegateList.isEmpty())
            rssFeedModuleDelegateList.clear();

        overviewView.clearOverview();

        // Modules appear on screen in the order of the entries. An entry type with no case below
        // is skipped without adding anything.
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries())
        {
            switch (overviewEntry.entryType)
            {
                case A_LA_UNE:

                    configureALaUneView((ALaUneEntry) overviewEntry);

                    break;
                case RUBRIC_SHORTCUT:

                    configureRubricShortcutsView((RubricShortcutEntry) overviewEntry);
                    break;
                case SUBSCRIPTION_HIGHLIGHT:

                    configureSubscriptionHighlightView((SubscriptionHighlightEntry) overviewEntry);
                    break;
                case RUBRIC_PREVIEW:

                    configureRubricPreviewView((RubricPreviewEntry) overviewEntry);
                    break;
                case HIGHLIGHT:

                    configureHighlightView((HighlightEntry) overviewEntry);
                    break;
                case BANNER:

                    configureBannerView((BannerEntry) overviewEntry);
                    break;
                case ASSOCIATED_APPLICATIONS:

                    configureAssociatedApplicationsView((AssociatedApplicationsEntry) overviewEntry);
                    break;
                case SAS_BANNER:

                    configureSASBannerView((SASBannerEntry) overviewEntry);
                    break;
                case RSS_FEED:

                    configureRSSFeedView((RssFeedEntry) overviewEntry);
                    break;
                case INFO:

                    configureInfoView((InfoEntry) overviewEntry);
                    break;
                case WEB_LINKS:

                    configureWebLinksView((WebLinksEntry) overviewEntry);
                    break;
                case USER_FEEDBACK:

                    configureUserFeedbackView((UserFeedbackEntry) overviewEntry);
                    break;
            }
        }

        // The push banner always comes after all entry modules. It is added only while push is
        // disabled, and onPushActivationEventReceived removes it later.
        if (AppParameters.PUSH_DISABLED)
        {
            BannerWidget.BannerWidgetAdapter adapter = new BannerWidget.BannerWidgetAdapter();
            adapter.text = getString(R.string.activate_push_description);
            adapter.buttonTitle = getString(R.string.activate_push);

            BannerWidget bannerWidget = new BannerWidget(getContext());
            bannerWidget.fillViewWithData(adapter);
            // This string must stay identical to the one used for the lookup in
            // onPushActivationEventReceived.
            bannerWidget.setTag(getString(R.string.activate_push_description));
            overviewView.addSpaceBetweenViews();
            overviewView.addChildView(bannerWidget);
            bannerWidget.setBannerWidgetCallback(activatePushBannerCallback);
        }

        // A trailing space is added only when there are at least two entries. A single INFO entry
        // is instead centered by configureInfoView and gets no trailing space.
        if (genericMagDataHolder.getOverviewEntries().size() > 1)
            overviewView.addSpaceBetweenViews();
    }

    private void configureALaUneView(ALaUneEntry alaUneEntry)
    {
        // Unlike the other modules, this one is added with no leading space. It is tagged with the
        // entry identifier under view_tag_key.
        ALaUneView aLaUneView = new ALaUneView(getContext());
        aLaUneView.setTag(R.string.view_tag_key, alaUneEntry.identifier);
        overviewView.addChildView(aLaUneView);

        // The issue and the rubric are both resolved from the entry's content id.
        Issue alaUneIssue = genericMagDataHolder.getIssueByContentId(alaUneEntry.contentId);
        IssueRubric alaUneRubric = genericMagDataHolder.getRubricForContentId(alaUneEntry.contentId);

        // The delegate wraps the cover image, the cover layer and the two button text views. It is
        // kept in the list so that download, price and unlock events can update those views later.
        XlCoverDelegate xlCoverDelegate = new XlCoverDelegate(aLaUneView.getCoverImageView(),
                aLaUneView.getCoverLayerView(), aLaUneView.getPreviewButtonTextView(), aLaUneView.getMainActionButtonTextView());
        xlCoverDelegate.configureViewWithData(alaUneIssue);
        xlCoverDelegateList.add(xlCoverDelegate);

        ALaUneView.ALaUneViewAdapter adapter = new ALaUneView.ALaUneViewAdapter();
        adapter.rubricName = alaUneRubric.getRubricName();
        // The HD cover is the main image, the standard cover URL serves as the placeholder, and
        // the HD spare URL is given as an alternative.
        adapter.coverUrl = alaUneIssue.coverHDURL;
        adapter.placeHolderUrl = alaUneIssue.coverURL;
        adapter.coverSpareUrl = alaUneIssue.coverHDSpareURL;
        adapter.coverTimestamp = alaUneIssue.coverTimestamp;
        adapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(alaUneIssue);
        adapter.coverName = alaUneIssue.issueName;
        aLaUneView.fillViewWithData(adapter);
        aLaUneView.setALaUneViewCallback(aLaUneViewCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent)
    {
        // Once the subscriptions' prices are answered, new or not (the highlight may have been
        // rebuilt), the offer is set from them.
        if (subscriptionHighlightModuleDelegate != null && queryPriceResultEvent.isSubscriptionsAnswer())
            subscriptionHighlightModuleDelegate.handleQueryPriceResultEvent();

        // Cover button titles are refreshed only when the price query brought new data.
        if (!queryPriceResultEvent.areNewDataAvailable())
            return;

        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList)
            xlCoverDelegate.refreshMainButtonTitle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent)
    {
        // The progress message is dismissed only when the fragment is resumed and MainActivity
        // reports no dialog fragment shown. The cast requires the host activity to be
        // MainActivity.
        if (isResumed() && !((MainActivity) getActivity()).isFragmentDialogShown())
            onBillingEventAction.dismissProgressMessageIfAny();

        // Each module family refreshes its unlock-dependent state in place; nothing is rebuilt.
        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList)
            xlCoverDelegate.configureButtons();

        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList)
            rubricPreviewModuleDelegate.refreshCovers();

        sasBannerModuleDelegate.handleUnlockContentEvent();

        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList)
            rssFeedModuleDelegate.handleUnlockContentEvent();

        // When configured, a successful unlock also closes the editor subscription screen.
        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN)
            Utils.closeEditorSubscriptionScreen(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent)
    {
        // Billing events are ignored unless the fragment is resumed and no dialog fragment is
        // shown. The overview view is passed so the action can use it.
        if (isResumed() && !((MainActivity) getActivity()).isFragmentDialogShown())
            onBillingEventAction.handleBillingEvent(billingEvent, overviewView);
    }

    private Issue getAlaUneIssue(String entryId)
    {
        // When the entry id resolves to a nil entry, a new, empty Issue is returned. Otherwise the
        // result is the issue found by the entry's content id.
        if (genericMagDataHolder.getOverviewEntryById(entryId).isNil())
            return new Issue();

        // The cast requires the id to belong to an A_LA_UNE entry.
        ALaUneEntry aLaUneEntry = (ALaUneEntry) genericMagDataHolder.getOverviewEntryById(entryId);

        return genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
    }

    private void configureRubricShortcutsView(RubricShortcutEntry entry)
    {
        overviewView.addSpaceBetweenViews();
        RubricShortcutsView rubricShortcutsView = new RubricShortcutsView(getContext());

        // Links are added in the iteration order of the map returned by getAllShortcuts, one per
        // key and value pair.
        for (Map.Entry<String, String> stringEntry : entry.getAllShortcuts().entrySet())
            rubricShortcutsView.addLink(stringEntry.getKey(), stringEntry.getValue());

        overviewView.addChildView(rubricShortcutsView);
        rubricShortcutsView.setRubricShortcutsViewCallback(rubricShortcutsViewCallback);
    }

    private void configureSubscriptionHighlightView(SubscriptionHighlightEntry entry)
    {
        overviewView.addSpaceBetweenViews();

        SubscriptionHighlightView view = new SubscriptionHighlightView(getActivity());
        // A new delegate replaces the previous one, so with several subscription highlight entries
        // only the last one built receives price events.
        subscriptionHighlightModuleDelegate = new SubscriptionHighlightModuleDelegate(getActivity());
        subscriptionHighlightModuleDelegate.configureSubscriptionHighlightView(entry, view);

        overviewView.addChildView(view);
    }

    private void configureHighlightView(HighlightEntry entry)
    {
        overviewView.addSpaceBetweenViews();

        // Entry fields are copied one to one into the banner adapter. The view is tagged with the
        // identifier that bannerWidgetCallback later looks up.
        BannerWidget.BannerWidgetAdapter adapter = new BannerWidget.BannerWidgetAdapter();
        adapter.text = entry.title;
        adapter.buttonTitle = entry.buttonTitle;
        adapter.iconURL = entry.iconUrl;
        adapter.textColor = entry.titleColor;
        adapter.backgroundColor = entry.backgroundColor;
        adapter.backgroundURL = entry.backgroundURL;

        BannerWidget bannerWidget = new BannerWidget(getContext());
        bannerWidget.setTag(R.string.view_tag_key, entry.identifier);
        bannerWidget.fillViewWithData(adapter);
        overviewView.addChildView(bannerWidget);
        bannerWidget.setBannerWidgetCallback(bannerWidgetCallback);
    }

    private void configureRubricPreviewView(RubricPreviewEntry entry)
    {
        overviewView.addSpaceBetweenViews();
        // The widget is added to the overview before its delegate configures it.
        HorizontalCoverListWidget horizontalCoverListWidget = new HorizontalCoverListWidget(getActivity());
        overviewView.addChildView(horizontalCoverListWidget);
        // Each preview has its own delegate, kept in the list for download, data and unlock
        // events.
        RubricPreviewModuleDelegate rubricPreviewModuleDelegate = new RubricPreviewModuleDelegate(getContext());
        rubricPreviewModuleDelegate.configureRubricPreviewView(entry, horizontalCoverListWidget, isFirstRubricPreview);
        rubricPreviewModuleDelegateList.add(rubricPreviewModuleDelegate);
        isFirstRubricPreview = false;
    }

    /**
     * MAIN mode: the delegate lists are read on the main thread, where createOverviewFromData
     * clears and refills them. XL covers are matched by content id, and TextUtils.equals treats
     * two nulls as equal. Rubric previews receive every download event and filter it themselves.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent)
    {
        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList)
        {
            // Only delegates whose issue has the same content id as the event are updated.
            if (!TextUtils.equals(issueDownloadEvent.getIssueContentId(), xlCoverDelegate.getXlCoverRelatedIssue().contentId))
                continue;

            xlCoverDelegate.handleDownloadEvent(issueDownloadEvent);
        }

        // Download events reach every rubric preview delegate without a filter here.
        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList)
            rubricPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent)
    {
        // Data reload refreshes buttons and covers in place. Only OverviewLoadedEvent rebuilds the
        // modules.
        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList)
            xlCoverDelegate.configureButtons();

        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList)
            rubricPreviewModuleDelegate.refreshCovers();
    }

    private void configureBannerView(BannerEntry entry)
    {
        overviewView.addSpaceBetweenViews();
        BannerView.BannerViewAdapter adapter = new BannerView.BannerViewAdapter();
        adapter.frontUrl = entry.frontImageURL;
        adapter.backgroundURL = entry.backImageUrl;
        BannerView view = new BannerView(getActivity());
        view.setTag(R.string.view_tag_key, entry.identifier);
        view.fillViewWithData(adapter);

        overviewView.addChildView(view);
        view.setBannerViewCallback(bannerViewCallback);
    }

    private void configureAssociatedApplicationsView(AssociatedApplicationsEntry entry)
    {
        overviewView.addSpaceBetweenViews();
        AssociatedApplicationsView.AssociatedApplicationsViewAdapter adapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        adapter.title = entry.title;
        // The store button is enabled only when the store URL is a non-empty string.
        adapter.isMoreButtonEnabled = !Utils.isEmptyString(AppParameters.MOZZO_STORE_URL);
        adapter.description = entry.description;
        // One dot per associated application, so three applications give three dots.
        adapter.dotsCount = entry.getAssociatedApplicationList().size();
        AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(getContext());
        ApplicationsPagerAdapter applicationsPagerAdapter = new ApplicationsPagerAdapter(getChildFragmentManager());
        applicationsPagerAdapter.setAssociatedApplicationsList(entry.getAssociatedApplicationList());
        associatedApplicationsView.getViewPager().setAdapter(applicationsPagerAdapter);
        associatedApplicationsView.fillViewWithData(adapter);
        associatedApplicationsView.setTag(R.string.view_tag_key, entry.identifier);
        overviewView.addChildView(associatedApplicationsView);
        associatedApplicationsView.setAssociatedApplicationsViewCallback(associatedApplicationsViewCallback);
    }

    private void configureSASBannerView(SASBannerEntry sasBannerEntry)
    {
        // When the delegate hides this banner for subscribers, nothing is added for the entry, not
        // even the spacing.
        if (sasBannerModuleDelegate.isSASHiddenForSubscribers())
            return;

        overviewView.addSpaceBetweenViews();
        SASBannerLayout sasBannerLayout = new SASBannerLayout(getContext());
        // The layout is registered with the shared delegate before it is filled, and the delegate
        // later gets unlock events for it.
        sasBannerModuleDelegate.addSASBanner(sasBannerLayout);
        sasBannerLayout.fillViewWithData(AppParameters.SAS_SITE_ID, sasBannerEntry.pageId, sasBannerEntry.formatId);
        overviewView.addChildView(sasBannerLayout);
    }

    private void configureRSSFeedView(RssFeedEntry rssFeedEntry)
    {
        overviewView.addSpaceBetweenViews();

        RssFeedView rssFeedView = new RssFeedView(getContext());
        overviewView.addChildView(rssFeedView);

        // The delegate is handed the view both in its constructor and when it is configured.
        RssFeedModuleDelegate rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedView);
        rssFeedModuleDelegate.configureRSSFeedView(rssFeedView, rssFeedEntry);
        rssFeedModuleDelegateList.add(rssFeedModuleDelegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent)
    {
        // Every RSS delegate receives every loaded-feed event and filters it itself.
        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList)
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
    }

    private void configureInfoView(InfoEntry infoEntry)
    {
        overviewView.addSpaceBetweenViews();

        InfoView.InfoViewAdapter adapter = new InfoView.InfoViewAdapter();
        adapter.description = infoEntry.description;
        adapter.buttonTitle = infoEntry.buttonTitle;
        adapter.backgroundURL = infoEntry.backgroundURL;

        InfoView infoView = new InfoView(getContext());
        infoView.fillViewWithData(adapter);
        infoView.setTag(R.string.view_tag_key, infoEntry.identifier);
        overviewView.addChildView(infoView);

        // When this is the only entry, the content is centered. createOverviewFromData then adds
        // no trailing space.
        if (genericMagDataHolder.getOverviewEntries().size() == 1)
            overviewView.centerContent();

        infoView.setInfoViewCallback(infoViewCallback);
    }

    private void configureWebLinksView(WebLinksEntry entry)
    {
        overviewView.addSpaceBetweenViews();

        WebLinksView.WebLinksViewAdapter adapter = new WebLinksView.WebLinksViewAdapter();
        adapter.title = entry.title;
        adapter.description = entry.description;

        // The icon and label of each link are added in list order, and that order gives the index
        // that webLinksViewCallback receives.
        for(WebLink webLink : entry.getWebLinkList())
            adapter.addWebLink(webLink.iconURL, webLink.label);

        WebLinksView webLinksView = new WebLinksView(getContext());
        webLinksView.fillViewWithData(adapter);
        webLinksView.setTag(R.string.view_tag_key, entry.identifier);
        overviewView.addChildView(webLinksView);
        webLinksView.setWebLinksViewCallback(webLinksViewCallback);
    }

    private void configureUserFeedbackView(UserFeedbackEntry entry)
    {
        // The delegate is replaced on every build of a USER_FEEDBACK entry, even when no view is
        // shown.
        userFeedbackV1ModuleDelegate = new UserFeedbackV1ModuleDelegate(getActivity());

        // When feedback is not available, the entry produces neither spacing nor a view.
        if (userFeedbackV1ModuleDelegate.isUserFeedbackAvailable())
        {
            overviewView.addSpaceBetweenViews();
            UserFeedbackViewV1 userFeedbackViewV1 = new UserFeedbackViewV1(getActivity());
            userFeedbackV1ModuleDelegate.configureUserFeedbackView(entry, userFeedbackViewV1);
            overviewView.addChildView(userFeedbackViewV1);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregistering here pairs with the registration in onCreate. Events stop reaching the
        // fragment only from this point.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
