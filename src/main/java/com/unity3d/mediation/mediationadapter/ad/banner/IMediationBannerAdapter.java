package com.unity3d.mediation.mediationadapter.ad.banner;

import android.app.Activity;

import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;

/**
 * An adapter that creates banner ads.
 */
public interface IMediationBannerAdapter {
    /**
     * Creates a banner ad.
     *
     * @param activity      The app's activity.
     * @param configuration The line item's parameters and the app's consents.
     * @return The banner, not yet loaded.
     */
    IMediationBannerAd createBannerAd(Activity activity, MediationAdapterConfiguration configuration);
}
