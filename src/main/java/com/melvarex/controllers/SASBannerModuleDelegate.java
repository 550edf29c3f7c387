package com.melvarex.controllers;

import android.view.View;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.views.overview.SASBannerLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Smart AdServer banners of the home tab away from subscribers: no banner is added while
 * the user holds an active store subscription or is signed in with an editor subscription, and
 * the banners already shown are hidden when an unlock (purchase, sign-in) makes the user one.
 */
public class SASBannerModuleDelegate {

    /**
     * Weak, so that banners dropped by a rebuild of the home tab can be collected.
     */
    private final List<WeakReference<SASBannerLayout>> sasBannerLayoutList;

    public SASBannerModuleDelegate() {
        sasBannerLayoutList = new ArrayList<>();
    }

    // MARK: - Public methods

    /**
     * @return true when the user is a store or editor subscriber, who sees no ads
     */
    public boolean isSASHiddenForSubscribers() {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        return secureDataHandler.hasActiveStoreSubscription()
                || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
    }

    /**
     * Remembers a banner added to the home tab, so that an unlock can hide it.
     */
    public void addSASBanner(SASBannerLayout sasBannerLayout) {
        sasBannerLayoutList.add(new WeakReference<>(sasBannerLayout));
    }

    /**
     * Hides every remembered banner once the user is a subscriber. Runs on the UI thread.
     */
    public void handleUnlockContentEvent() {
        if (!isSASHiddenForSubscribers()) {
            return;
        }

        for (WeakReference<SASBannerLayout> sasBannerLayoutWeakReference : sasBannerLayoutList) {
            SASBannerLayout sasBannerLayout = sasBannerLayoutWeakReference.get();

            if (sasBannerLayout != null) {
                sasBannerLayout.setVisibility(View.GONE);
            }
        }

        sasBannerLayoutList.clear();
    }
}
