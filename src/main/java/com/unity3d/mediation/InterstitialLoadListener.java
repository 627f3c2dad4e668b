/*
 * Forwards an interstitial adapter's load outcome to a waterfall load callback, and on success
 * attaches the ad object the listener was created for.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialAd;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialLoadListener;
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;
import com.unity3d.mediation.waterfallservice.NetworkAdLoadCallback;

/**
 * Wraps an interstitial ad load listener providing access to returned ad.
 */
public class InterstitialLoadListener implements IMediationInterstitialLoadListener {
   public final NetworkAdLoadCallback loadCallback;
   public final IMediationInterstitialAd ad;

   public InterstitialLoadListener(InterstitialAdProvider adProvider,
                                   NetworkAdLoadCallback loadCallback,
                                   IMediationInterstitialAd ad) {
      this.loadCallback = loadCallback;
      this.ad = ad;
   }
   @Override
   public void onFailed(AdapterLoadError errorCode, String errorMessage) {
      // The adapter's error code and message pass through unchanged.
      loadCallback.onLoadFailed(errorCode, errorMessage);
   }

   @Override
   public void onLoaded() {
       // The adapter's success callback carries no ad, so the one stored at construction is
       // returned.
       loadCallback.onLoaded(ad);
   }
}
