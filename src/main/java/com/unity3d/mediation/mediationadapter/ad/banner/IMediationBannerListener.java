package com.unity3d.mediation.mediationadapter.ad.banner;

import com.unity3d.mediation.mediationadapter.ad.IMediationAdLoadListener;

/**
 * Hears how a banner ad's load ended, and its clicks and impressions.
 */
public interface IMediationBannerListener extends IMediationAdLoadListener {
    /**
     * Called when the user clicks the banner.
     */
    void onClicked();

    /**
     * Called when the banner records an impression.
     */
    void onImpression();
}
