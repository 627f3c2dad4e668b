package com.unity3d.mediation.mediationadapter.ad.interstitial;

import android.app.Activity;

import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;

/**
 * An adapter that creates interstitial ads.
 */
public interface IMediationInterstitialAdapter {
    /**
     * Creates an interstitial ad.
     *
     * @param activity      The app's activity.
     * @param configuration The line item's parameters and the app's consents.
     * @return The ad, not yet loaded.
     */
    IMediationInterstitialAd createAd(Activity activity, MediationAdapterConfiguration configuration);
}
