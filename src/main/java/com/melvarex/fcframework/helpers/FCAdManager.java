/*
 * Fetches one ad description from a server, downloads its portrait and then its landscape image to
 * local files, and tells a weakly held listener on the main thread once both are saved.
 * loadInterstitial starts the request, the proxy callback parses the reply and chains the two
 * image loads, and displayInterstitial builds dialog parameters from the stored ad data. The
 * single shared instance keeps the last params and parsed ad data between these calls, so
 * displayInterstitial needs a completed load first.
 */
package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;

import com.melvarex.fcframework.controllers.FCInterstitialFragment;
import com.melvarex.fcframework.model.FCAdData;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.fcframework.model.FCInterstitialListener;
import com.melvarex.fcframework.model.FCInterstitialParams;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FCAdManager extends ContextWrapper {

    /***************************************************************************
     *
     * SINGLETON SECTION
     *
     ***************************************************************************/

    private static FCAdManager fcAdManager;
    private FCAdData fcAdData;
    private FCAdParams fcAdParams;
    private WeakReference<FCAdListener> listenerWeakReference;

    /**
     * The first context passed creates the only instance; later calls get it back whatever context
     * they pass.
     */
    public static FCAdManager getInstance(Context base) {
        if (fcAdManager == null) {
            fcAdManager = new FCAdManager(base);
        }
        return fcAdManager;
    }

    private FCAdManager(Context base) {
        super(base);
        listenerWeakReference = new WeakReference<>(null);
    }

    public void loadInterstitial(FCAdParams fcAdParams) {

        this.fcAdParams = fcAdParams;
        // Weak reference: the manager, which lives as long as its static field, does not keep the
        // caller's listener reachable; if it has been collected, onAdReady is skipped.
        listenerWeakReference = new WeakReference<>(fcAdParams.getListener());

        Map<String, String> customParameters = fcAdParams.getParameters();
        // Adds the ad id under fcadId to the map returned by getParameters, and that map is sent
        // as the POST form fields.
        customParameters.put("fcadId", fcAdParams.getAdId());

        FCWebserviceProxy webserviceProxy = new FCWebserviceProxy.FCWebserviceProxyBuilder(getBaseContext(), fcAdParams.getServerUrl())
            .withParameters(customParameters)
            .responseCallback(fcWebserviceProxyCallback)
            .build();
        webserviceProxy.callWebservice();
    }

    /**
     * Uses the image paths and settings stored by the last completed load; a new load replaces
     * them.
     */
    public void displayInterstitial(AppCompatActivity activity, FCInterstitialListener interstitialListener) {
        FCInterstitialParams fcInterstitialParams =
                new FCInterstitialParams.Builder()
                        .withAdOrientation(fcAdData.adOrientation)
                        .withDurationInSeconds(fcAdData.durationInSeconds)
                        .withPortraitImagePath(fcAdData.portraitImagePath)
                        .withLandscapeImagePath(fcAdData.landscapeImagePath)
                        .withRedirectionURL(fcAdData.redirectionURL)
                        .withListener(interstitialListener)
                        .build();

        FCInterstitialFragment.newInstance(fcInterstitialParams).show(activity.getSupportFragmentManager(), "interstitial_fragment");
    }

    /**
     * Held in a final field because the proxy keeps only a weak reference to it; this field keeps
     * it reachable.
     */
    private final FCWebserviceProxy.FCWebserviceProxyCallback fcWebserviceProxyCallback = new FCWebserviceProxy.FCWebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(JSONObject jsonObject) {
            // If here, we have a valid JSONObject
            fcAdData = FetchAdJSONParser.parseResponse(jsonObject);
            // The folder name carries the modification timestamp, so a changed ad gets a new
            // folder and fresh downloads instead of reusing old files: ad id 42 with timestamp
            // 1000 gives <filePath>/fcad/42_1000.
            String filePath = String.format(Locale.getDefault(), "%s/fcad/%s_%d", fcAdParams.getFilePath(), fcAdParams.getAdId(), fcAdData.modificationTimestamp);
            ImageFetcher imageFetcher = new ImageFetcher(getBaseContext());
            imageFetcher.loadImage(fcAdData.portraitImageURL, filePath, "background_portrait_image", new ImageFetcher.ImageFetcherCallback() {
                @Override
                public void onImageLoadedAtFilePath(String imagePath) {
                    fcAdData.portraitImagePath = imagePath;
                    // The landscape load starts only after the portrait one succeeds; a failure of
                    // either ends the chain without a callback, and onAdReady never fires.
                    imageFetcher.loadImage(fcAdData.landscapeImageURL, filePath, "background_landscape_image", new ImageFetcher.ImageFetcherCallback() {
                        @Override
                        public void onImageLoadedAtFilePath(String landscapeImagePath) {
                            fcAdData.landscapeImagePath = landscapeImagePath;
                            // ImageFetcher may answer on its own background thread, so the
                            // listener is called through the main looper.
                            HandlerCompat.createAsync(Looper.getMainLooper())
                                    .post(() -> {
                                        // notify publication is ready
                                        if (listenerWeakReference.get() != null) {
                                            listenerWeakReference.get().onAdReady(fcAdData.adType, fcAdData.campaignName);
                                        }
                                    });
                        }

                        @Override
                        public void onImageLoadFailed() {
                        }
                    });
                }

                @Override
                public void onImageLoadFailed() {

                }
            });
        }

        @Override
        public void onServiceError(JSONObject jsonObject) {
            // TODO: gérer cette erreur ?
        }

        @Override
        public void onNetworkError(int errorCode) {
            // TODO : revoir la gestion des erreurs prises en charge par FCFramework
        }
    };

    public interface FCAdListener {
        void onAdReady(FCAdType adType, String campaignName);
    }
}
