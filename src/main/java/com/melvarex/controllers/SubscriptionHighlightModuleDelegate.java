/*
 * Fills a subscription promotion card and later updates it once store prices arrive.
 * configureSubscriptionHighlightView stores the view and picks three random issue covers. It then
 * starts a price query for every visible subscription and sets a description whose plural form
 * depends on how many subscriptions are visible. handleQueryPriceResultEvent then puts the
 * cheapest visible offer on the stored view and reports visible products that still have no price.
 * Both paths read the shared subscription list from GenericMagDataHolder and prices from
 * SecureDataHandler, so configuration must come before the result handler.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.SubscriptionHighlightView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionHighlightModuleDelegate extends ContextWrapper
{
  private final GenericMagDataHolder genericMagDataHolder;
  private final SecureDataHandler secureDataHandler;
  /**
   * Set by configureSubscriptionHighlightView. resolveDescription and resolveOfferPrice write into
   * it, so both fail on a null view if they run before configuration.
   */
  private SubscriptionHighlightView subscriptionHighlightView;
  // Held here: the view keeps its callback only through a WeakReference.
  private final SubscriptionHighlightView.SubscriptionHighlightViewCallback subscriptionHighlightViewCallback = view -> UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));

  public SubscriptionHighlightModuleDelegate(Context context)
  {
    super(context);

    genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    secureDataHandler = SecureDataHandler.getSecureDataHandler();
  }

  public void configureSubscriptionHighlightView(SubscriptionHighlightEntry subscriptionHighlightEntry, SubscriptionHighlightView subscriptionHighlightView)
  {
    SubscriptionHighlightView.SubscriptionHighlightViewAdapter subscriptionHighlightViewAdapter;

    // Stored before the helper calls because resolveDescription writes straight into this field.
    this.subscriptionHighlightView = subscriptionHighlightView;

    subscriptionHighlightViewAdapter = new SubscriptionHighlightView.SubscriptionHighlightViewAdapter();
    selectCovers(subscriptionHighlightViewAdapter);
    // This only starts the query. The offer text is set later, in handleQueryPriceResultEvent, not
    // here.
    querySubscriptionPrices();
    resolveDescription();

    subscriptionHighlightView.setTag(R.string.view_tag_key, subscriptionHighlightEntry.identifier);

    subscriptionHighlightView.fillViewWithData(subscriptionHighlightViewAdapter);

    subscriptionHighlightView.setSubscriptionHighlightViewCallback(subscriptionHighlightViewCallback);
  }

  private void selectCovers(SubscriptionHighlightView.SubscriptionHighlightViewAdapter subscriptionHighlightViewAdapter)
  {
    final List<Issue> loadedIssuesList;
    Issue issue;

    loadedIssuesList = GenericMagDataHolder.getSharedInstance().getLoadedIssuesList();

    // Shuffles the list the holder returns in place, so each configuration can show a different
    // trio of covers.
    Collections.shuffle(loadedIssuesList);

    // Needs at least three loaded issues, since get throws IndexOutOfBoundsException otherwise. A
    // null entry only leaves that cover's three fields unset.
    issue = loadedIssuesList.get(0);

    if (issue != null)
    {
      subscriptionHighlightViewAdapter.coverUrl_1 = issue.coverURL;
      subscriptionHighlightViewAdapter.coverSpareUrl_1 = issue.coverSpareURL;
      subscriptionHighlightViewAdapter.coverTimestamp_1 = issue.coverTimestamp;
    }

    issue = loadedIssuesList.get(1);

    if (issue != null)
    {
      subscriptionHighlightViewAdapter.coverUrl_2 = issue.coverURL;
      subscriptionHighlightViewAdapter.coverSpareUrl_2 = issue.coverSpareURL;
      subscriptionHighlightViewAdapter.coverTimestamp_2 = issue.coverTimestamp;
    }

    issue = loadedIssuesList.get(2);

    if (issue != null)
    {
      subscriptionHighlightViewAdapter.coverUrl_3 = issue.coverURL;
      subscriptionHighlightViewAdapter.coverSpareUrl_3 = issue.coverSpareURL;
      subscriptionHighlightViewAdapter.coverTimestamp_3 = issue.coverTimestamp;
    }
  }

  private void querySubscriptionPrices()
  {
    final List<String> productIdList;

    productIdList = new ArrayList<>();

    // Hidden subscriptions are not queried. If none are visible, the worker still receives an
    // empty list.
    for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList())
    {
      if (storeSubscription.visible)
        productIdList.add(storeSubscription.productId);
    }

    WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIdList);
  }

  private void resolveDescription()
  {
    int visibleItems;

    visibleItems = 0;

    // Counts the same visible entries that querySubscriptionPrices sends to the query.
    for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList())
    {
      if (storeSubscription.visible)
        visibleItems++;
    }

    // The plural form follows the count: in English, one visible subscription selects the "one"
    // form and three select "other". Zero visible still yields a string.
    subscriptionHighlightView.setDescription(getResources().getQuantityString(R.plurals.subscription_highlight_text, visibleItems));
  }

  /**
   * Runs after the subscriptions' price query. It sets the offer, then sends one BILLING_ERROR
   * message for each visible product that still has no price.
   */
  public void handleQueryPriceResultEvent()
  {
    // The offer is set before the missing-price check, so a partly failed query still shows the
    // cheapest price that did arrive.
    resolveOfferPrice();

    for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList())
    {
      if (!storeSubscription.visible)
        continue;

      if (Utils.isEmptyString(secureDataHandler.getPriceForProductId(storeSubscription.productId)))
        MonitoringManager.sendMonitoringMessage(genericMagDataHolder, MonitoringManager.MonitoringActionType.BILLING_ERROR, storeSubscription.productId);
    }
  }

  private void resolveOfferPrice()
  {
    StoreSubscription cheapestSubscription;

    // The first list entry is the starting candidate even when it is hidden or has no price. An
    // empty list throws here.
    cheapestSubscription = genericMagDataHolder.getStoreSubscriptionsList().get(0);

    for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList())
    {
      final String subscriptionPrice;
      final boolean isSubscriptionCheaper;

      subscriptionPrice = secureDataHandler.getPriceForProductId(storeSubscription.productId);

      // Entries without a price are skipped, so they can never replace the candidate.
      if (TextUtils.isEmpty(subscriptionPrice))
        continue;

      // Prices are compared as strings with compareTo, character by character. For example, "3.99"
      // against a candidate at "5.99" gives a negative result, so the 3.99 entry becomes the
      // candidate if it is visible.
      isSubscriptionCheaper = subscriptionPrice.compareTo(secureDataHandler.getPriceForProductId(cheapestSubscription.productId)) < 0;

      if (storeSubscription.visible && isSubscriptionCheaper)
        cheapestSubscription = storeSubscription;
    }

    final String price;

    price = secureDataHandler.getPriceForProductId(cheapestSubscription.productId);

    // If no visible entry had a lower price string, the first entry's periodicity and its price,
    // possibly empty, are what get shown.
    subscriptionHighlightView.setOffer(resolveOfferTitle(cheapestSubscription.periodicity, price));
  }

  private String resolveOfferTitle(StoreSubscription.Periodicity periodicity, String price)
  {
    // Each periodicity maps to its own string resource with the price inserted. Any other value
    // gives an empty offer title.
    switch (periodicity)
    {
      case WEEKLY:
        return getString(R.string.offer_per_week, price);
      case MONTHLY:
        return getString(R.string.offer_per_month, price);
      case QUARTERLY:
        return getString(R.string.offer_per_three_months, price);
      case SEMI_ANNUALLY:
        return getString(R.string.offer_per_six_months, price);
      case ANNUALLY:
        return getString(R.string.offer_per_year, price);
      default:
        return "";
    }
  }
}
