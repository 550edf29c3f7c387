package com.melvarex.controllers;

import android.content.Context;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.myguitarmag.MainActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Shows a Smart AdServer interstitial every few tab changes. MainActivity counts each navigation
 * with incrementCount until isInterstitialAllowedToDisplay, then asks for the ad instead, which
 * starts the count again from zero. The count is kept by MainActivity across recreations.
 * <p>
 * Like SASBannerLayout, the ad library is reached only through reflection, so this class has no
 * compile-time dependency on it. Without the library nothing is shown.
 */
public class SASInterstitialHelper {

    // MARK: - Constants

    private static final String SAS_INTERSTITIAL_MANAGER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager";
    private static final String SAS_INTERSTITIAL_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager$InterstitialListener";
    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";

    /**
     * Navigations counted before an interstitial may be shown; the one after them shows it.
     */
    private static final int NAVIGATIONS_BEFORE_INTERSTITIAL = 4;

    // MARK: - Private variables

    private final MainActivity activity;
    private int currentCount;
    /**
     * The library's interstitial manager of the last request, kept until it is destroyed.
     */
    private Object sasInterstitialManager;

    public SASInterstitialHelper(MainActivity activity) {
        this.activity = activity;
    }

    // MARK: - Public methods

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void incrementCount() {
        ++currentCount;
    }

    public boolean isInterstitialAllowedToDisplay() {
        return currentCount >= NAVIGATIONS_BEFORE_INTERSTITIAL;
    }

    /**
     * Loads an interstitial for the placement and shows it as soon as it is loaded. The count is
     * reset whether or not an ad comes back. A previous interstitial is released first.
     */
    public void displaySASInterstitial(long siteId, String pageId, long formatId) {
        currentCount = 0;
        destroySASInterstitial();

        try {
            Class<?> SASAdPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
            Constructor<?> SASAdPlacementConstructor = SASAdPlacementClass.getConstructor(long.class, String.class, long.class, String.class);
            Object adPlacement = SASAdPlacementConstructor.newInstance(siteId, pageId, formatId, "");

            Class<?> SASInterstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
            Constructor<?> SASInterstitialManagerConstructor = SASInterstitialManagerClass.getConstructor(Context.class, SASAdPlacementClass);
            Object interstitialManager = SASInterstitialManagerConstructor.newInstance(activity, adPlacement);

            // The listener interface cannot be implemented in source without the library, so a
            // dynamic proxy stands in, built with the manager's class loader.
            Class<?> SASInterstitialListenerClass = Class.forName(SAS_INTERSTITIAL_LISTENER_CLASS_NAME);
            Object interstitialListenerProxy = Proxy.newProxyInstance(
                    SASInterstitialManagerClass.getClassLoader(),
                    new Class[]{SASInterstitialListenerClass},
                    invocationHandler
            );
            Method setInterstitialListenerMethod = SASInterstitialManagerClass.getMethod("setInterstitialListener", SASInterstitialListenerClass);
            setInterstitialListenerMethod.invoke(interstitialManager, SASInterstitialListenerClass.cast(interstitialListenerProxy));

            sasInterstitialManager = interstitialManager;

            Method loadAdMethod = SASInterstitialManagerClass.getMethod("loadAd");
            loadAdMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the library's interstitial, if any. Called from MainActivity.onDestroy and before
     * each new request.
     */
    public void destroySASInterstitial() {
        if (sasInterstitialManager == null) {
            return;
        }

        Object interstitialManager = sasInterstitialManager;
        sasInterstitialManager = null;
        try {
            Method onDestroyMethod = interstitialManager.getClass().getMethod("onDestroy");
            onDestroyMethod.invoke(interstitialManager);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // MARK: - Private methods

    /**
     * Every listener call lands here. Only onInterstitialAdLoaded has an effect: the ad is shown
     * on the main thread if it is still the current one and the activity is still alive. A load
     * failure leaves nothing on screen. Returning null is valid only while the listener's methods
     * return void or object types.
     */
    private final InvocationHandler invocationHandler = (proxy, method, args) -> {
        if (method.getName().equals("onInterstitialAdLoaded") && args != null && args.length > 0) {
            final Object loadedManager = args[0];
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> showInterstitial(loadedManager));
        }
        return null;
    };

    private void showInterstitial(Object interstitialManager) {
        // A load that finishes after a newer request, or after the activity went away, is dropped.
        if (interstitialManager != sasInterstitialManager || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {
            Method showMethod = interstitialManager.getClass().getMethod("show");
            showMethod.invoke(interstitialManager);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
