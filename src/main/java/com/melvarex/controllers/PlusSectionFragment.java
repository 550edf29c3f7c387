/*
 * Shows a menu of links taken from the shared data holder and opens the screen that each link's
 * action names. When the layout shows a detail pane, that screen replaces the pane inside this
 * fragment; otherwise it opens in a fullscreen dialog. onActivityCreated builds one view adapter
 * per link and restores the selection saved by onSaveInstanceState. It selects the first entry
 * when a detail pane is showing and nothing was selected. currentMenuIndex is shared by the view
 * callback and showDetailViewByIndex, so tapping the entry already shown does not stack another
 * child. Billing events arrive through EventBus between onCreate and onDestroy and are passed on
 * only while the fragment is resumed.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.plus.PlusLinkView;
import com.melvarex.views.plus.PlusSectionView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Allows the user to navigate through the settings, the bookmarks, ... of the app.
 */
public class PlusSectionFragment extends Fragment {

    /**
     * Set in onCreateView; the menu, selection and billing paths below all dereference it, so they
     * rely on the view existing.
     */
    private PlusSectionView plusSectionView;
    /**
     * Filled in onActivityCreated from the shared data holder; showDetailViewByIndex indexes it
     * with the menu position the view reports.
     */
    private List<PlusSectionLink> plusSectionLinkList;

    //Keeps track of the item currently selected in the menu, it allows to prevent
    //stacking up the child fragments with the same menu action
    private int currentMenuIndex = -1;

    //Handles billing-related events
    private OnBillingEventAction onBillingEventAction;

    //Checks whether restoring purchases is in progress
    private WorkerFragment workerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive while no view is
        // resumed; onBillingEventReceived checks isResumed for that reason.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.plus_section_layout, container, false);

        // Only these two cases change the toolbar; in landscape on a phone the scroll flags from
        // the layout stay in effect.
        if (getResources().getBoolean(R.bool.deviceIsATablet)
        || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //On tablets and in portrait mode, the toolbar is anchored (no scroll flags)
            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            // The cast holds only while the toolbar's parent in the layout is an AppBarLayout; any
            // other parent makes it throw ClassCastException.
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
        }

        plusSectionView = view.findViewById(R.id.plus_section_layout);
        plusSectionView.setPlusSectionViewCallback(plusSectionViewCallback);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored before the auto-selection below, so after recreation on a tablet the saved
            // index is kept instead of being reset to the first entry.
            currentMenuIndex = savedInstanceState.getInt("currentMenuIndex");
        }

        //Initialize links views
        plusSectionLinkList = GenericMagDataHolder.getSharedInstance().getPlusSectionLinkList();
        List<PlusLinkView.PlusLinkViewAdapter> dataList = new ArrayList<>();

        // One adapter per link, in list order, so a menu index maps straight to the same position
        // in plusSectionLinkList; an empty list gives an empty menu.
        for (PlusSectionLink plusSectionLink : plusSectionLinkList) {
            PlusLinkView.PlusLinkViewAdapter adapter = new PlusLinkView.PlusLinkViewAdapter();
            adapter.title = plusSectionLink.title;
            adapter.description = plusSectionLink.description;
            adapter.iconURL = plusSectionLink.iconUrl;
            dataList.add(adapter);
        }

        plusSectionView.fillViewWithData(dataList);

        // A visible detail pane with nothing selected opens the first entry, as on a first launch;
        // with an empty link list showDetailViewByIndex returns at once.
        if (plusSectionView.isDetailViewVisible() && currentMenuIndex == -1) { //It's a tablet
            showDetailViewByIndex(0);
        }

        onBillingEventAction = new OnBillingEventAction(getContext());
        workerFragment = WorkerFragment.getWorkerFragment();

        if (workerFragment.isBillingRestoring()) {
            //Display again the in-progress dialog in case it had been dismissed
            onBillingEventAction.showRestorationInProgressMessage(plusSectionView);
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // The key must match the one read back in onActivityCreated.
        super.onSaveInstanceState(outState);
        //Save the index of the menu item currently selected
        outState.putInt("currentMenuIndex", currentMenuIndex);
    }

    /**
     * Implementation of plus section view callback
     */

    private final PlusSectionView.PlusSectionViewCallback plusSectionViewCallback =
            idx -> {

                //Do not display again the same view if tablet (doesn't create it in the case of phones)
                if (plusSectionView.isDetailViewVisible() && currentMenuIndex == idx) {
                    // Only a tablet skips a repeated tap; on a phone every tap opens a new dialog.
                    // Example: pane visible and currentMenuIndex 2, so idx 2 returns here while
                    // idx 3 goes on.
                    return;
                }

                showDetailViewByIndex(idx);

            };

    /**
     * Opens the screen for the link at idx. Entries that open a child screen record idx in
     * currentMenuIndex. Bookmarks, restore and reset act through other objects and leave the
     * selection unchanged. Only emptiness is checked, so idx must be a valid position in
     * plusSectionLinkList.
     */
    private void showDetailViewByIndex(int idx) {
        if (plusSectionLinkList.isEmpty()) {
            return;
        }

        final PlusSectionLink selectedLink = plusSectionLinkList.get(idx);

        switch (plusSectionLinkList.get(idx).action.getActionType()) {
            case OPEN_EDITOR_SUBSCRIPTION: {
                EditorSubscriptionFragment editorSubscriptionFragment = new EditorSubscriptionFragment();
                addChildFragment(editorSubscriptionFragment, selectedLink.title, "editor_subscription_fragment");
                currentMenuIndex = idx;
                break;
            }

            case OPEN_BOOKMARKS_VIEW: {
                UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW));
                break;
            }

            case OPEN_SETTINGS_VIEW: {
                SettingsFragment settingsFragment = new SettingsFragment();
                addChildFragment(settingsFragment, selectedLink.title, "settings_fragment");
                currentMenuIndex = idx;
                break;
            }

            case OPEN_SUPPORT_VIEW: {
                SupportFragment supportFragment = new SupportFragment();
                // The support and web entries take their address from the action's "action_url"
                // parameter.
                supportFragment.setURL(plusSectionLinkList.get(idx).action.getParameterValue("action_url"));
                addChildFragment(supportFragment, selectedLink.title, "support_fragment");
                currentMenuIndex = idx;
                break;
            }

            case OPEN_WEB_PAGE_INTERNALLY: { //Open a web page inside the app
                WebFragment webFragment = WebFragment.newInstance(plusSectionLinkList.get(idx).action.getParameterValue("action_url"));
                addChildFragment(webFragment, selectedLink.title, "web_fragment");
                currentMenuIndex = idx;
                break;
            }

            case OPEN_CREDITS_VIEW: {
                AboutFragment aboutFragment = new AboutFragment();
                addChildFragment(aboutFragment, selectedLink.title, "about_fragment");
                currentMenuIndex = idx;
                break;
            }

            case RESTORE_PURCHASES: {
                // No second restore dialog is offered while a restore is still running.
                if (!workerFragment.isBillingRestoring()) {
                    onBillingEventAction.showRestoreDialog(R.string.restore_dialog_message, plusSectionView);
                }
                break;
            }

            case RESET_DATA: {
                UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.RESET_DATA));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces the layout of the fragment by the one of the child fragment
     */
    private void addChildFragment(Fragment fragment, String fragmentTitle, String tag) {
        // Whether the detail pane is visible decides the host: a child-fragment transaction on
        // tablets, a fullscreen dialog on phones.
        if (plusSectionView.isDetailViewVisible() ) { //Tablet

            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.menu_detail_layout, fragment);
            // Adding the replacement to the child back stack lets it be popped back to the earlier
            // detail screen.
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();

        } else { //Phone

            // Upper-cases only the first character and lower-cases the rest, e.g. "MY SETTINGS"
            // becomes "My settings"; an empty title throws StringIndexOutOfBoundsException.
            final String modifiedTitle = Character.toUpperCase(fragmentTitle.charAt(0)) + fragmentTitle.substring(1).toLowerCase();

            //Create a fullscreen dialog
            final FullscreenFragment fullscreenFragment = new FullscreenFragment();
            fullscreenFragment.setChildFragment(fragment, modifiedTitle);
            // The tag names the dialog within the child fragment manager.
            fullscreenFragment.show(getChildFragmentManager(), tag);

        }

    }

    /**
     * Events callbacks
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent e) {
        // Events posted while the fragment is paused or stopped are dropped, not queued.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(e, plusSectionView);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
