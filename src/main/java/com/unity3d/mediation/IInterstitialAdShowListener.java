package com.unity3d.mediation;

import com.unity3d.mediation.errors.ShowError;

/**
 * Hears what happens to a shown interstitial ad, on the main thread.
 */
public interface IInterstitialAdShowListener {
    /** @param ad The ad that was shown. */
    void onInterstitialShowed(InterstitialAd ad);

    /** @param ad The ad that was clicked. */
    void onInterstitialClicked(InterstitialAd ad);

    /** @param ad The ad that was closed. */
    void onInterstitialClosed(InterstitialAd ad);

    /**
     * @param ad    The ad that failed to show.
     * @param error The error.
     * @param msg   What went wrong.
     */
    void onInterstitialFailedShow(InterstitialAd ad, ShowError error, String msg);
}
