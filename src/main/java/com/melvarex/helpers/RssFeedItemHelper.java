/*
 * Turns a parsed RssFeedItem into a view adapter for the feed list and decides whether the current
 * user may open it. Audio items get an audio adapter with subtitle, duration, lock state, play
 * state from PodcastManager and the shared callback. All other items get a web adapter with the
 * description and a lock that also covers unbought paid articles. The fields common to both are
 * filled afterwards. Access combines app-wide free flags, the item's permission and the user's
 * subscription state, and showContentLockedDialog offers the matching subscription screen.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.SubscriptionType;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

public class RssFeedItemHelper extends ContextWrapper {

    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
    private final PodcastManager podcastManager = PodcastManager.getPodcastManager();

    /**
     * Optional. It must be set before adapters are built for audio items to receive it.
     */
    private RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback;

    public RssFeedItemHelper(Context base) {
        super(base);
    }

    public void setRssAudioItemViewCallback(RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback) {
        this.rssAudioItemViewCallback = rssAudioItemViewCallback;
    }

    public RssFeedItemViewAdapter getRssFeedItemViewAdapter(RssFeedItem rssFeedItem) {
        RssFeedItemViewAdapter rssFeedItemViewAdapter;

        if (rssFeedItem.rssFeedItemType == RssFeedItem.FeedItemType.AUDIO)
            rssFeedItemViewAdapter = getAudioRssItemViewAdapter(rssFeedItem);
        else
            rssFeedItemViewAdapter = getWebRssItemViewAdapter(rssFeedItem);

        rssFeedItemViewAdapter.feedItemType = rssFeedItem.rssFeedItemType;
        rssFeedItemViewAdapter.imageUrl = rssFeedItem.imageLink;
        // Only the first tag is shown, and an item with no tags gets an empty string.
        rssFeedItemViewAdapter.tag = rssFeedItem.getTagsList().isEmpty() ? "" : rssFeedItem.getTagsList().get(0);
        rssFeedItemViewAdapter.title = rssFeedItem.title;
        rssFeedItemViewAdapter.author = rssFeedItem.author;
        rssFeedItemViewAdapter.authorDescription = rssFeedItem.authorDescription;
        rssFeedItemViewAdapter.time = Utils.timestampToDateString(rssFeedItem.publishedOn);
        rssFeedItemViewAdapter.areCommentsClickable = !Utils.isEmptyString(rssFeedItem.commentsURL);

        // A positive count shows the plural text. A zero count with a comments URL shows the
        // generic label. Otherwise comments stays unset.
        if (rssFeedItem.commentsCount > 0)
            rssFeedItemViewAdapter.comments = getResources().getQuantityString(R.plurals.comments_count, rssFeedItem.commentsCount, rssFeedItem.commentsCount);
        else if (rssFeedItemViewAdapter.areCommentsClickable)
            rssFeedItemViewAdapter.comments = getString(R.string.comments);

        return rssFeedItemViewAdapter;
    }

    private RssFeedItemViewAdapter getAudioRssItemViewAdapter(RssFeedItem rssFeedItem) {
        RssAudioItemView.RssAudioItemViewAdapter rssAudioItemViewAdapter = new RssAudioItemView.RssAudioItemViewAdapter();
        rssAudioItemViewAdapter.subTitle = rssFeedItem.subtitle;
        rssAudioItemViewAdapter.duration = Utils.milliSecondsToHourString(rssFeedItem.duration);
        rssAudioItemViewAdapter.isLockVisible = !isRssFeedItemAccessible(rssFeedItem);
        // The item shows as playing only if its id matches the podcast manager's current audio and
        // that audio is loading or playing.
        rssAudioItemViewAdapter.isPlaying = TextUtils.equals(rssFeedItem.getRssItemId(), podcastManager.getAudioId()) &&
                (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying());

        if (rssAudioItemViewCallback != null)
            rssAudioItemViewAdapter.rssAudioItemViewCallback = rssAudioItemViewCallback;

        return rssAudioItemViewAdapter;
    }

    private RssFeedItemViewAdapter getWebRssItemViewAdapter(RssFeedItem rssFeedItem) {
        RssWebItemViewAdapter rssWebItemViewAdapter = new RssWebItemViewAdapter();
        rssWebItemViewAdapter.description = rssFeedItem.description;
        // A web item is locked when its permission denies access, or when it has a paid link the
        // user does not own. For example, a FREE item with a paid link stays locked until it is
        // bought.
        rssWebItemViewAdapter.isLockVisible = !isRssFeedItemAccessible(rssFeedItem) || (!Utils.isEmptyString(rssFeedItem.articlePaidLink) && !secureDataHandler.isArticleOwned(rssFeedItem));

        return rssWebItemViewAdapter;
    }

    /**
     * The app-wide free flags or a FREE permission grant access at once. Each subscriber
     * permission then checks its own subscription, and ALL_SUBSCRIBERS accepts either one. Any
     * other permission value gives false.
     */
    public boolean isRssFeedItemAccessible(RssFeedItem rssFeedItem) {
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE || rssFeedItem.accessPermission == RssFeedItem.AccessPermission.FREE)
            return true;

        boolean userCanAccess = rssFeedItem.accessPermission == RssFeedItem.AccessPermission.EDITOR_SUBSCRIBERS && secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        if (userCanAccess) return true;

        userCanAccess = rssFeedItem.accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS && secureDataHandler.hasActiveStoreSubscription();
        if (userCanAccess) return true;

        userCanAccess = rssFeedItem.accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS && (secureDataHandler.hasActiveStoreSubscription() || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());

        return userCanAccess;
    }

    public void showContentLockedDialog(RssFeedItem rssFeedItem) {
        // The editor message and login button are the default. Only STORE_SUBSCRIBERS switches
        // them to the store message and subscribe button.
        String alertMessage = getString(R.string.you_need_editor_subscription);
        int positiveButtonTitleResId = R.string.login_action;
        if (rssFeedItem.accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS) {
            alertMessage = getString(R.string.you_need_store_subscription);
            positiveButtonTitleResId = R.string.subscribe;
        }

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(alertMessage)
                .setNegativeButton(R.string.cancel)
                .setPositiveButton(positiveButtonTitleResId,
                        () -> {
                            // The destination is chosen when the button is tapped. It is the store
                            // screen for STORE_SUBSCRIBERS, or for ALL_SUBSCRIBERS when the
                            // default redirection is STORE, and the editor screen otherwise.
                            boolean openStoreSubscription = rssFeedItem.accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS ||
                                    (rssFeedItem.accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS && AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION == SubscriptionType.STORE);
                            if (openStoreSubscription)
                                UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));
                            else
                                UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
                        }
                ).build().showDialog();
    }
}
