/*
 * Builds a full-screen dialog that lists subscription offers. fillViewWithData fills two
 * index-aligned lists: row adapters for StoreSubscriptionView, and displayedOffersList, which maps
 * each row back to its offer so a tap can find it. The fragment registers on EventBus in onCreate
 * and unregisters in onDestroy, so price, unlock and billing events can arrive before the view
 * exists; the handlers check for that. onCreateView must run before onViewCreated and
 * onDestroyView, which use the view and the billing action it creates. showSubConditions stores
 * the tapped offer in selectedOffer, and the accept callback later buys that offer.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreSubscriptionItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.StoreSubscriptionView;
import com.melvarex.views.subscription.SubConditionsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full-screen store of the subscription offers (opened by the UI action OPEN_STORE_SUBSCRIPTION).
 * It shows the user's subscriptions that are still valid, then every visible offer not owned with
 * its store price and free trial. Tapping an offer shows the subscription terms; accepting them
 * starts the store purchase through the {@link WorkerFragment}. Prices are asked for on opening
 * and the list is rebuilt when they arrive and when a purchase unlocks content.
 */
public class StoreSubscriptionFragment extends AppCompatDialogFragment {

    /**
     * Shared holder that supplies the offer catalogue and the loaded issues; it is fetched in
     * onCreate, before any data method runs.
     */
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Supplies owned subscriptions, stored prices and trial periods, read again on each rebuild.
     */
    private SecureDataHandler secureDataHandler;
    /**
     * Null until onCreateView, which is why the price and unlock handlers test it before
     * rebuilding.
     */
    private StoreSubscriptionView storeSubscriptionView;
    /**
     * Created in onCreateView; onDestroyView and the billing handlers use it and rely on the view
     * having been created.
     */
    private OnBillingEventAction onBillingEventAction;
    /**
     * The open terms dialog, or null; kept so that accept, cancel or the end of the view can close
     * it.
     */
    private AlertDialog subConditionsDialog;

    /**
     * The offer shown at each list position; null for owned subscriptions and the section title.
     */
    private final List<StoreSubscription> displayedOffersList = new ArrayList<>();
    /**
     * The offer whose terms are shown.
     */
    private StoreSubscription selectedOffer;

    /**
     * Held weakly so this dialog does not keep the delegate alive.
     */
    private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference;

    /**
     * Replaces any earlier delegate. The show and dismiss listeners read the reference only when
     * they fire, so it can be set after the dialog is created; a null delegate is simply skipped.
     */
    public void setDialogFragmentDelegate(DialogFragmentDelegate dialogDelegate) {
        this.dialogFragmentDelegateWeakReference = new WeakReference<>(dialogDelegate);
    }

    // MARK: - Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only affects a dialog created afterwards, so it must run here, before
        // onCreateDialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // Registered for the whole fragment lifetime, so prices arriving while paused are kept.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be a StoreSubscriptionView, or this cast throws
        // ClassCastException.
        storeSubscriptionView = (StoreSubscriptionView) inflater.inflate(R.layout.store_subscription_layout, container, false);
        storeSubscriptionView.setStoreSubscriptionViewCallback(storeSubscriptionViewCallback);

        onBillingEventAction = new OnBillingEventAction(getContext());

        return storeSubscriptionView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is drawn first with the stored prices, and placeholders where none is known;
        // the query's answer later arrives as a QueryPriceResultEvent, which redraws the list.
        fillViewWithData();
        querySubscriptionPrices();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The delegate is looked up when the dialog appears, not when it is built.
        dialog.setOnShowListener(dialogInterface -> {
            if (dialogFragmentDelegateWeakReference != null
                    && dialogFragmentDelegateWeakReference.get() != null) {
                dialogFragmentDelegateWeakReference.get().onShowDialog();
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The delegate is told after the base class has handled the dismissal; an unset or
        // collected delegate is skipped.
        if (dialogFragmentDelegateWeakReference != null
                && dialogFragmentDelegateWeakReference.get() != null) {
            dialogFragmentDelegateWeakReference.get().onDismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // The terms dialog is a separate window using this fragment's context, so it is closed
        // along with the view; nulling the field stops dismissSubConditions from closing it again.
        if (subConditionsDialog != null) {
            subConditionsDialog.dismiss();
            subConditionsDialog = null;
        }
        // Removes any progress message that the billing action left on screen.
        onBillingEventAction.dismissProgressMessageIfAny();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate, so the bus stops calling this fragment once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // MARK: - Data

    /**
     * Only visible offers are priced, as on the home screen's subscription highlight.
     */
    private void querySubscriptionPrices() {
        // Hidden offers are left out of the query; with no visible offer the worker gets an empty
        // list.
        List<String> productIdList = new ArrayList<>();
        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList()) {
            if (storeSubscription.visible) {
                productIdList.add(storeSubscription.productId);
            }
        }
        WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIdList);
    }

    /**
     * Rebuilds the header and the whole list: valid owned subscriptions first, then the section
     * title and the visible offers that are not owned.
     */
    private void fillViewWithData() {
        // itemAdapterList feeds the view, and displayedOffersList gives the offer for the same
        // position, so each row must add exactly one entry to both, in the same order.
        List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> itemAdapterList = new ArrayList<>();
        displayedOffersList.clear();

        List<String> ownedProductIds = new ArrayList<>();
        // Expired subscriptions are skipped, so they neither show as owned nor hide their offer
        // below.
        for (PurchasedSubscription purchasedSubscription : secureDataHandler.getAllPurchasedSubscriptions()) {
            if (!purchasedSubscription.isSubscriptionStillValid()) {
                continue;
            }
            ownedProductIds.add(purchasedSubscription.getProductId());
            itemAdapterList.add(getOwnedItemAdapter(purchasedSubscription));
            displayedOffersList.add(null);
        }

        // Example: a valid monthly purchase and visible monthly, visible annual and hidden weekly
        // offers give the rows owned monthly, title, annual, with displayedOffersList [null, null,
        // annual].
        List<StoreSubscription> offersList = new ArrayList<>();
        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList()) {
            if (storeSubscription.visible && !ownedProductIds.contains(storeSubscription.productId)) {
                offersList.add(storeSubscription);
            }
        }

        // The title row is added only when at least one offer follows, so an account that owns
        // every offer gets no empty section.
        if (!offersList.isEmpty()) {
            // A null entry is drawn as the section title.
            itemAdapterList.add(null);
            displayedOffersList.add(null);
        }
        for (StoreSubscription storeSubscription : offersList) {
            itemAdapterList.add(getOfferItemAdapter(storeSubscription));
            displayedOffersList.add(storeSubscription);
        }

        StoreSubscriptionView.StoreSubscriptionViewAdapter viewAdapter = getHeaderAdapter();
        // Equals the number of leading owned rows; in the example above it is 1, so the title sits
        // at index 1.
        viewAdapter.ownedItemCount = ownedProductIds.size();

        storeSubscriptionView.fillViewWithData(viewAdapter, itemAdapterList);
    }

    /**
     * Three random covers of the loaded issues; with fewer issues the covers repeat, and with
     * none they stay empty.
     */
    private StoreSubscriptionView.StoreSubscriptionViewAdapter getHeaderAdapter() {
        StoreSubscriptionView.StoreSubscriptionViewAdapter viewAdapter = new StoreSubscriptionView.StoreSubscriptionViewAdapter();
        // Every cover URL starts as an empty string, so the view never gets null, even when no
        // issue is loaded.
        viewAdapter.coverUrl1 = viewAdapter.coverSpareUrl1 = "";
        viewAdapter.coverUrl2 = viewAdapter.coverSpareUrl2 = "";
        viewAdapter.coverUrl3 = viewAdapter.coverSpareUrl3 = "";

        List<Issue> issuesList = genericMagDataHolder.getLoadedIssuesList();
        if (issuesList.isEmpty()) {
            return viewAdapter;
        }
        // Shuffles the returned list in place, so the covers picked vary from one opening to the
        // next.
        Collections.shuffle(issuesList);

        Issue issue = issuesList.get(0);
        viewAdapter.coverUrl1 = nonNull(issue.coverURL);
        viewAdapter.coverSpareUrl1 = nonNull(issue.coverSpareURL);
        viewAdapter.cover1Timestamp = issue.coverTimestamp;

        // i % size repeats covers when fewer than three issues are loaded: with two issues the
        // third cover uses index 2 % 2 = 0, the same as the first; with one issue all three use
        // index 0.
        issue = issuesList.get(1 % issuesList.size());
        viewAdapter.coverUrl2 = nonNull(issue.coverURL);
        viewAdapter.coverSpareUrl2 = nonNull(issue.coverSpareURL);
        viewAdapter.cover2Timestamp = issue.coverTimestamp;

        issue = issuesList.get(2 % issuesList.size());
        viewAdapter.coverUrl3 = nonNull(issue.coverURL);
        viewAdapter.coverSpareUrl3 = nonNull(issue.coverSpareURL);
        viewAdapter.cover3Timestamp = issue.coverTimestamp;

        return viewAdapter;
    }

    private StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter getOfferItemAdapter(StoreSubscription storeSubscription) {
        StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter adapter = new StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter();
        adapter.isOwned = false;
        adapter.title = getOfferTitle(storeSubscription);
        // A non-empty catalogue description wins; otherwise the default text for the offer's
        // periodicity is used.
        adapter.description = !TextUtils.isEmpty(storeSubscription.description)
                ? storeSubscription.description : getString(getDescriptionResId(storeSubscription.periodicity));
        adapter.price = getOfferPrice(storeSubscription);

        // A trial line appears only for a positive number of days: 7 gives the plural string for
        // 7, while 0 hides the line and leaves trialPeriod unset.
        int trialPeriodInDays = secureDataHandler.getTrialPeriodForProductId(storeSubscription.productId);
        adapter.isTrialPeriodVisible = trialPeriodInDays > 0;
        if (adapter.isTrialPeriodVisible) {
            adapter.trialPeriod = getResources().getQuantityString(R.plurals.billing_trial_period, trialPeriodInDays, trialPeriodInDays);
        }
        return adapter;
    }

    private StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter getOwnedItemAdapter(PurchasedSubscription purchasedSubscription) {
        StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter adapter = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter();
        adapter.isOwned = true;

        // A purchase whose product id is not in the catalogue still gets a row, titled with its
        // raw product id.
        StoreSubscription storeSubscription = getStoreSubscriptionByProductId(purchasedSubscription.getProductId());
        adapter.title = storeSubscription != null ? getOfferTitle(storeSubscription) : purchasedSubscription.getProductId();

        String endDate = Utils.formatDateString(purchasedSubscription.getEndDate());
        // An auto-renewing subscription reads as renewed after the end date, any other as valid
        // until it; both strings take the formatted date.
        adapter.validity = getString(purchasedSubscription.isAutoRenewing()
                ? R.string.billing_owned_subscription_renewed_after : R.string.billing_owned_subscription_valid_until, endDate);
        adapter.content = getString(R.string.billing_owned_subscription_content);
        return adapter;
    }

    private StoreSubscription getStoreSubscriptionByProductId(String productId) {
        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList()) {
            // TextUtils.equals treats two nulls as equal, so a null product id matches the first
            // catalogue entry with a null id.
            if (TextUtils.equals(storeSubscription.productId, productId)) {
                return storeSubscription;
            }
        }
        return null;
    }

    private String getOfferTitle(StoreSubscription storeSubscription) {
        return !TextUtils.isEmpty(storeSubscription.title)
                ? storeSubscription.title : getString(getTitleResId(storeSubscription.periodicity));
    }

    /**
     * The store's price, or a placeholder while it is not known.
     */
    private String getOfferPrice(StoreSubscription storeSubscription) {
        String price = secureDataHandler.getPriceForProductId(storeSubscription.productId);
        return Utils.isEmptyString(price) ? getString(R.string.billing_price_pending) : price;
    }

    /**
     * Switching on a null enum throws NullPointerException, so the periodicity must be set;
     * MONTHLY and any value not listed get the monthly title.
     */
    private static int getTitleResId(StoreSubscription.Periodicity periodicity) {
        switch (periodicity) {
            case WEEKLY:
                return R.string.billing_subscription_title_weekly;
            case QUARTERLY:
                return R.string.billing_subscription_title_quarterly;
            case SEMI_ANNUALLY:
                return R.string.billing_subscription_title_semi_annually;
            case ANNUALLY:
                return R.string.billing_subscription_title_annually;
            case MONTHLY:
            default:
                return R.string.billing_subscription_title_monthly;
        }
    }

    /**
     * Same mapping as getTitleResId, but for descriptions; when a periodicity is added, both
     * switches must be updated together.
     */
    private static int getDescriptionResId(StoreSubscription.Periodicity periodicity) {
        switch (periodicity) {
            case WEEKLY:
                return R.string.billing_subscription_description_weekly;
            case QUARTERLY:
                return R.string.billing_subscription_description_quarterly;
            case SEMI_ANNUALLY:
                return R.string.billing_subscription_description_semi_annually;
            case ANNUALLY:
                return R.string.billing_subscription_description_annually;
            case MONTHLY:
            default:
                return R.string.billing_subscription_description_monthly;
        }
    }

    /**
     * Turns missing cover URLs into empty strings for the header adapter.
     */
    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    // MARK: - Purchase

    /**
     * Shows the terms of the offer; the purchase starts only once they are accepted.
     */
    private void showSubConditions(StoreSubscription storeSubscription) {
        // Inflated without a parent because the alert dialog provides its container; the layout
        // root must be a SubConditionsView.
        SubConditionsView subConditionsView = (SubConditionsView) LayoutInflater.from(getContext())
                .inflate(R.layout.sub_conditions_layout, null, false);
        // Title and price are HTML-escaped before going into the HTML string, so a < or & in a
        // catalogue title shows as text; the price can still be the pending placeholder.
        subConditionsView.setContentText(getString(R.string.billing_subscription_conditions_html,
                TextUtils.htmlEncode(getOfferTitle(storeSubscription)), TextUtils.htmlEncode(getOfferPrice(storeSubscription))));

        // Stored for the accept callback, which gets no argument; each new terms dialog overwrites
        // it.
        selectedOffer = storeSubscription;
        subConditionsView.setSubConditionsViewCallback(subConditionsViewCallback);

        // requireContext throws if the fragment is detached; the dialog is kept in a field so that
        // accept, cancel and onDestroyView can close it.
        subConditionsDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(subConditionsView)
                .create();
        subConditionsDialog.show();
    }

    /**
     * One callback serves every terms dialog and acts on whichever offer selectedOffer holds when
     * a button is pressed.
     */
    private final SubConditionsView.SubConditionsViewCallback subConditionsViewCallback = new SubConditionsView.SubConditionsViewCallback() {
        @Override
        public void onAcceptButtonPressed() {
            // The terms close first; the purchase is then asked of the worker fragment by product
            // id alone. selectedOffer is not cleared and stays until the next offer is chosen.
            dismissSubConditions();
            if (selectedOffer != null) {
                WorkerFragment.getWorkerFragment().purchaseSubscription(selectedOffer.productId);
            }
        }

        @Override
        public void onCancelButtonPressed() {
            dismissSubConditions();
        }
    };

    private void dismissSubConditions() {
        // Does nothing when no terms dialog is open; nulling the field lets later calls skip it.
        if (subConditionsDialog != null) {
            subConditionsDialog.dismiss();
            subConditionsDialog = null;
        }
    }

    // MARK: - View callback

    private final StoreSubscriptionView.StoreSubscriptionViewCallback storeSubscriptionViewCallback = new StoreSubscriptionView.StoreSubscriptionViewCallback() {
        @Override
        public void onBackButtonPressed() {
            // Closing the dialog fragment runs onDismiss, which tells the delegate.
            dismiss();
        }

        /**
         * Owned subscriptions and the section title do nothing.
         */
        @Override
        public void onItemClickedAtIndex(int index) {
            // Row indexes line up with displayedOffersList; an index out of range, or a null entry
            // for an owned row or the title, is ignored.
            if (index < 0 || index >= displayedOffersList.size() || displayedOffersList.get(index) == null) {
                return;
            }
            showSubConditions(displayedOffersList.get(index));
        }
    };

    // MARK: - Events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent) {
        // Redraws only when the query stored something new and the view exists, whether or not it
        // answered a subscriptions query.
        if (queryPriceResultEvent.areNewDataAvailable() && storeSubscriptionView != null) {
            fillViewWithData();
        }
    }

    /**
     * A new subscription moves its offer to the owned ones.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        if (storeSubscriptionView == null) {
            return;
        }
        // The progress message is only closed while the fragment is resumed, but the list is
        // rebuilt either way so it is current on return.
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        fillViewWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing events that arrive while the fragment is not resumed are dropped, not kept, even
        // though it stays registered on the bus.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, storeSubscriptionView);
        }
    }
}
