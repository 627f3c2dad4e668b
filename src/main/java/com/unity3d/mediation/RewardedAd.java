package com.unity3d.mediation;

import android.app.Activity;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedAd;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedLoadListener;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedShowListener;
import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;
import com.unity3d.mediation.waterfallservice.NetworkAdLoaderFactory;

/**
 * A rewarded ad unit: load it, then show it; the user is rewarded for watching.
 */
public class RewardedAd extends BaseMediationAd<IMediationRewardedLoadListener,
        IMediationRewardedShowListener, IMediationRewardedAd> {

    // What the show listener carries when show is called before a load; showAd then refuses the show.
    private static final WaterfallInfo NO_WATERFALL = new WaterfallInfo(Sdk.ConfigurationResponse.getDefaultInstance());
    /**
     * Reported as the usage type when none was recorded for the current load.
     */
    private static final Enums.UsageType NO_USAGE_TYPE = Enums.UsageType.UNKNOWN_USAGE_TYPE;

    /**
     * Creates the ad unit; the SDK must have been initialized with {@link UnityMediation#initialize}.
     *
     * @param activity The app's activity.
     * @param adUnitId The ad unit.
     */
    public RewardedAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * Shows the loaded ad.
     *
     * @param showListener Hears what happens to the ad and the reward.
     * @param showOptions  The server-to-server redeem data; may be null.
     */
    public void show(IRewardedAdShowListener showListener, RewardedAdShowOptions showOptions) {
        // No callback is built without a show listener. Null tracking data and a null usage type
        // are replaced by the constants above. String.valueOf turns a null installation id into
        // the text "null" instead of throwing.
        RewardedShowListener callback = showListener == null ? null : new RewardedShowListener(this, showOptions,
                showListener, showEventTracker, eventTracker, ServiceContainer.INSTANCE.getS2sSender(),
                String.valueOf(impressionData.lineItemId), adNetwork.get(), adUnitId, initializationService.getMediationId(),
                impressionData, trackingData.get() == null ? NO_WATERFALL : trackingData.get(),
                impressionReportingEnabled, String.valueOf(requestId.get()),
                usageType.get() == null ? NO_USAGE_TYPE : usageType.get(),
                String.valueOf(initializationService.getInstallationId()), activity);
        // Without this null check, the lambda would throw NullPointerException when a failure is
        // reported.
        showAd(showListener == null ? null
                : (error, message) -> showListener.onRewardedFailedShow(this, error, message), callback);
    }

    @Override
    public NetworkAdLoaderFactory<IMediationRewardedAd> createAdLoaderFactory() {
        // Each call makes a new provider bound to this ad's activity.
        return new RewardedAdProvider(activity);
    }

    @Override
    public AdUnitFormat2 getTrackingAdUnitFormat() {
        // This ad unit's tracking events are tagged as rewarded.
        return AdUnitFormat2.AD_UNIT_FORMAT_REWARDED;
    }
}
