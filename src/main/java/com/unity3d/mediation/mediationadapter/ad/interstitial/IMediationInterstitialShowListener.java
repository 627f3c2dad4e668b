package com.unity3d.mediation.mediationadapter.ad.interstitial;

import com.unity3d.mediation.mediationadapter.ad.IMediationAdShowListener;

/**
 * Hears what happens to an interstitial ad.
 */
public interface IMediationInterstitialShowListener extends IMediationAdShowListener {
}
