/*
 * Builds per-network loaders for interstitial ads. Each loader, when run, creates a fresh ad from
 * the network's adapter with the current privacy consents, loads it, and forwards the outcome
 * through an InterstitialLoadListener.
 */
package com.unity3d.mediation;

import android.app.Activity;

import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialAd;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialAdapter;
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;
import com.unity3d.mediation.waterfallservice.NetworkAdLoader;
import com.unity3d.mediation.waterfallservice.NetworkAdLoaderFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Interstitial Ads factory
 */
public class InterstitialAdProvider implements NetworkAdLoaderFactory<IMediationInterstitialAd> {
   public final Activity activity;

   public InterstitialAdProvider(Activity activity) {
      this.activity = activity;
   }

   @Override
   public NetworkAdLoader<IMediationInterstitialAd> createLoader(AdNetwork adNetwork) throws IllegalArgumentException {
      // The adapter is looked up once when the loader is created, not once per load.
      IMediationInterstitialAdapter adapter = MediationAdaptersManager.INSTANCE
         .getInterstitialAdAdapterForAdNetwork(adNetwork);
      return (loadCallback, adNetworkConfig) -> {
         // The adapter gets its own copy of the network configuration, and consents are read anew
         // for every load.
         HashMap<String, String> networkParameters = new HashMap<>(adNetworkConfig);
         Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents = DataPrivacy.getConsents(activity);
         MediationAdapterConfiguration configuration = new MediationAdapterConfiguration(networkParameters,
            consents);

         // Each load creates a new ad object, which the listener keeps so it can return it on
         // success.
         IMediationInterstitialAd ad = adapter.createAd(activity, configuration);
         ad.load(new InterstitialLoadListener(this, loadCallback, ad));
      };
   }

   @Override
   public Class<IMediationInterstitialAdapter> getAdClass() {
       // Reports the adapter interface type, not the ad type.
       return IMediationInterstitialAdapter.class;
   }

}
