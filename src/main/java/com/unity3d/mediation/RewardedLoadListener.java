/*
 * Relays a rewarded ad's load result to the waterfall callback, passing the ad itself on success
 * because the adapter's onLoaded carries no ad.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedAd;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedLoadListener;
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;
import com.unity3d.mediation.waterfallservice.NetworkAdLoadCallback;

/**
 * Wraps a rewarded ad load listener providing access to returned ad.
 */
public class RewardedLoadListener implements IMediationRewardedLoadListener {
   public final NetworkAdLoadCallback loadCallback;
   public final IMediationRewardedAd ad;

   /**
    * The provider argument is not kept.
    */
   public RewardedLoadListener(RewardedAdProvider adProvider,
                               NetworkAdLoadCallback loadCallback,
                                   IMediationRewardedAd ad) {
      this.loadCallback = loadCallback;
      this.ad = ad;
   }
   @Override
   public void onFailed(AdapterLoadError errorCode, String errorMessage) {
      loadCallback.onLoadFailed(errorCode, errorMessage);
   }

   @Override
   public void onLoaded() {
       // Passes on the ad given to the constructor, so that must be the ad whose load this
       // listener hears.
       loadCallback.onLoaded(ad);
   }
}
