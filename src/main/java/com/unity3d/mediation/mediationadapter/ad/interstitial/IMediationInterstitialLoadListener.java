package com.unity3d.mediation.mediationadapter.ad.interstitial;

import com.unity3d.mediation.mediationadapter.ad.IMediationAdLoadListener;

/**
 * Hears how an interstitial ad's load ended.
 */
public interface IMediationInterstitialLoadListener extends IMediationAdLoadListener {
}
