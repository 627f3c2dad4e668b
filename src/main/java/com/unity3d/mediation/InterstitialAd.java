package com.unity3d.mediation;

import android.app.Activity;

import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialAd;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialLoadListener;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialShowListener;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;
import com.unity3d.mediation.waterfallservice.NetworkAdLoaderFactory;

/**
 * An interstitial ad unit: load it, then show it.
 */
public class InterstitialAd extends BaseMediationAd<IMediationInterstitialLoadListener,
        IMediationInterstitialShowListener, IMediationInterstitialAd> {

    /**
     * Creates the ad unit; the SDK must have been initialized with {@link UnityMediation#initialize}.
     *
     * @param activity The app's activity.
     * @param adUnitId The ad unit.
     */
    public InterstitialAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * Shows the loaded ad.
     *
     * @param showListener Hears what happens to the ad.
     */
    public void show(IInterstitialAdShowListener showListener) {
        // The callback captures the current load's line item, network, tracking data and request
        // id when show is called, so a later load does not change what this show reports.
        InterstitialShowCallback callback = new InterstitialShowCallback(this, showListener, showEventTracker,
                eventTracker, impressionData.lineItemId, adNetwork.get(), adUnitId, initializationService.getMediationId(),
                impressionData, trackingData.get(), impressionReportingEnabled, requestId.get(), usageType.get(),
                initializationService.getInstallationId(), activity, 0);
        // Without this null check, the lambda would throw NullPointerException when a failure is
        // reported.
        showAd(showListener == null ? null
                : (error, message) -> showListener.onInterstitialFailedShow(this, error, message), callback);
    }

    @Override
    public NetworkAdLoaderFactory<IMediationInterstitialAd> createAdLoaderFactory() {
        // Each call makes a new provider bound to this ad's activity.
        return new InterstitialAdProvider(activity);
    }

    @Override
    public AdUnitFormat2 getTrackingAdUnitFormat() {
        // This ad unit's tracking events are tagged as interstitial.
        return AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL;
    }
}
