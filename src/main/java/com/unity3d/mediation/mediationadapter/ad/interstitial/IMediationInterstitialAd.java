package com.unity3d.mediation.mediationadapter.ad.interstitial;

import com.unity3d.mediation.mediationadapter.ad.IMediationAd;

/**
 * An interstitial ad that an adapter created.
 */
public interface IMediationInterstitialAd
        extends IMediationAd<IMediationInterstitialLoadListener, IMediationInterstitialShowListener> {
}
