package com.unity3d.mediation.mediationadapter.ad.rewarded;

import android.app.Activity;

import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;

/**
 * An adapter that creates rewarded ads.
 */
public interface IMediationRewardedAdapter {
    /**
     * Creates a rewarded ad.
     *
     * @param activity      The app's activity.
     * @param configuration The line item's parameters and the app's consents.
     * @return The ad, not yet loaded.
     */
    IMediationRewardedAd createRewardedAd(Activity activity, MediationAdapterConfiguration configuration);
}
