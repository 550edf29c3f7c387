package com.melvarex.fcframework.model;

/**
 * Told when the user taps a displayed interstitial (its redirection page is then opened).
 */
public interface FCInterstitialListener {

    void onAdClicked();
}
