/*
 * Creates rewarded-ad loaders. createLoader looks up a network's adapter once. Each time the
 * returned loader runs, it copies the network's configuration, reads the consents saved by
 * DataPrivacy, builds a rewarded ad through the adapter and starts its load. A
 * RewardedLoadListener then hands the result to the load callback.
 */
package com.unity3d.mediation;

import android.app.Activity;

import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedAd;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedAdapter;
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;
import com.unity3d.mediation.waterfallservice.NetworkAdLoader;
import com.unity3d.mediation.waterfallservice.NetworkAdLoaderFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Rewarded Ads factory
 */
public class RewardedAdProvider implements NetworkAdLoaderFactory<IMediationRewardedAd> {
   public final Activity activity;

   public RewardedAdProvider(Activity activity) {
      this.activity = activity;
   }

   @Override
   public NetworkAdLoader<IMediationRewardedAd> createLoader(AdNetwork adNetwork) throws IllegalArgumentException {
      // The lookup runs when the loader is created, not when it loads, so a failed lookup surfaces
      // from createLoader.
      IMediationRewardedAdapter adapter = MediationAdaptersManager.INSTANCE
         .getRewardedAdAdapterForAdNetwork(adNetwork);
      return (loadCallback, adNetworkConfig) -> {
         HashMap<String, String> networkParameters = new HashMap<>(adNetworkConfig);
         // Consents are read at each load, so a consent recorded after the loader was created
         // still reaches the adapter.
         Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents = DataPrivacy.getConsents(activity);
         MediationAdapterConfiguration configuration = new MediationAdapterConfiguration(networkParameters,
            consents);

         IMediationRewardedAd ad = adapter.createRewardedAd(activity, configuration);
         ad.load(new RewardedLoadListener(this, loadCallback, ad));
      };
   }

   @Override
   public Class<IMediationRewardedAdapter> getAdClass() {
       return IMediationRewardedAdapter.class;
   }

}
