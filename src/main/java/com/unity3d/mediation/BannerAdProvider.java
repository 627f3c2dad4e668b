/*
 * Makes a banner loader for each ad network. createLoader looks up the network's banner adapter
 * once. Each run of the returned loader builds a fresh banner ad, using the consents stored at
 * that moment, and loads it. BannerListenerAdapter sends the load result to the waterfall's
 * callback and clicks and impressions to the view's listener.
 */
package com.unity3d.mediation;

import android.app.Activity;

import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAd;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAdapter;
import com.unity3d.mediation.waterfallservice.NetworkAdLoader;
import com.unity3d.mediation.waterfallservice.NetworkAdLoaderFactory;

/**
 * Banner ads factory
 */
public class BannerAdProvider implements NetworkAdLoaderFactory<IMediationBannerAd> {
    /** The app's activity. */
    public final Activity activity;
    /** The banner view's listener of clicks and impressions. */
    public final BannerListenerHolder listenerHolder;

    /**
     * @param activity       The app's activity.
     * @param listenerHolder The banner view's listener of clicks and impressions.
     */
    public BannerAdProvider(Activity activity, BannerListenerHolder listenerHolder) {
        this.activity = activity;
        this.listenerHolder = listenerHolder;
    }

    @Override
    public NetworkAdLoader<IMediationBannerAd> createLoader(AdNetwork adNetwork) throws IllegalArgumentException {
        // The lookup runs once per createLoader call, before any load, and every run of the
        // returned loader reuses this adapter.
        IMediationBannerAdapter adapter = MediationAdaptersManager.INSTANCE.getBannerAdAdapterForAdNetwork(adNetwork);
        return (loadCallback, adNetworkConfig) -> {
            // Consents are read from preferences on each load, so consent recorded after
            // createLoader still applies to later loads.
            MediationAdapterConfiguration configuration = new MediationAdapterConfiguration(adNetworkConfig,
                    DataPrivacy.getConsents(activity));
            IMediationBannerAd ad = adapter.createBannerAd(activity, configuration);
            // The listener adapter gets the new ad along with both callbacks, so the loaded
            // instance can reach the load callback.
            ad.load(new BannerListenerAdapter(listenerHolder, loadCallback, ad));
        };
    }

    @Override
    public Class<IMediationBannerAdapter> getAdClass() {
        // Returns the adapter interface class, not IMediationBannerAd, the loader's type
        // parameter.
        return IMediationBannerAdapter.class;
    }
}
