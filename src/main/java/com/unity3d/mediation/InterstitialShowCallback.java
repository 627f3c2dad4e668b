package com.unity3d.mediation;

import android.app.Activity;

import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialShowListener;
import com.unity3d.mediation.mediationadapter.errors.AdapterShowError;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.ShowEventTracker;
import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

import java.util.Date;
import java.util.UUID;

public class InterstitialShowCallback implements IMediationInterstitialShowListener {

    public final InterstitialAd baseAd;
    public final IInterstitialAdShowListener showListener;
    public final ShowEventTracker showEventTracker;
    public final AdEventTracker eventTracker;
    public final String adUnitId, sessionId, placementId, adUnitName, requestId;
    public final AdNetwork adNetwork;
    public final boolean impressionEnabled;
    public final ImpressionData.Builder impressionData;
    public final Activity activity;
    public final WaterfallInfo trackingInfo;
    public final Enums.UsageType usageType;

    public InterstitialShowCallback(InterstitialAd baseAd,
                             IInterstitialAdShowListener showListener,
                             ShowEventTracker trackingClient,
                             AdEventTracker adEventTracker, String adUnitId,
                             AdNetwork adNetwork, String sessionId, String placementId,
                             ImpressionData.Builder impressionData,
                             WaterfallInfo trackingInfo, boolean impressionEnabled,
                             String adUnitName, Enums.UsageType usageType, String requestId,
                             Activity activity, int reserved) {
        this.baseAd = baseAd;
        this.showListener = showListener;
        this.showEventTracker = trackingClient;
        this.eventTracker = adEventTracker;
        this.adUnitId = adUnitId;
        this.adNetwork = adNetwork;
        this.sessionId = sessionId;
        this.placementId = placementId;
        this.impressionData = impressionData;
        this.impressionEnabled = impressionEnabled;
        this.trackingInfo = trackingInfo;
        this.adUnitName = adUnitName;
        this.usageType = usageType;
        this.requestId = requestId;
        this.activity = activity;
    }

    @Override
    public void onShown() {
        this.activity.runOnUiThread(() -> this.showListener.onInterstitialShowed(baseAd));
        this.showEventTracker.onLineItemAdShown(adUnitId, adNetwork, this.trackingInfo, placementId, sessionId, adUnitName, usageType, requestId, 1);
    }

    @Override
    public void onFailed(AdapterShowError adapterShowError, String message) {
        baseAd.adStateHolder.setState(AdState.UNLOADED);
        this.activity.runOnUiThread(() -> this.showListener.onInterstitialFailedShow(baseAd, ShowError.asShowError(adapterShowError), message));
        this.eventTracker.reportAdapterShowFailed(placementId,
                AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, sessionId, this.trackingInfo.getWaterfallId(), adUnitId, adNetwork,
                usageType, adapterShowError, message);
    }

    @Override
    public void onClicked() {
        this.activity.runOnUiThread(() -> showListener.onInterstitialClicked(baseAd));
        this.showEventTracker.onLineItemClick(adUnitId, adNetwork, this.trackingInfo, placementId, sessionId, this.adUnitName, usageType, requestId, 1);

    }

    @Override
    public void onClosed() {
        baseAd.adStateHolder.setState(AdState.UNLOADED);
        this.activity.runOnUiThread(() -> this.showListener.onInterstitialClosed(baseAd));
        this.showEventTracker.onLineItemComplete(adUnitId, adNetwork, this.trackingInfo, placementId, sessionId, adUnitName, usageType, requestId, 1);
    }

    @Override
    public void onImpression() {
        if (impressionEnabled) {
            impressionData.impressionId = UUID.randomUUID().toString();
            impressionData.timestamp = String.valueOf(new Date().getTime());
            this.activity.runOnUiThread(() -> ImpressionEventPublisher.publish(sessionId, impressionData.build()));
        } else {
            this.activity.runOnUiThread(() -> ImpressionEventPublisher.publish(sessionId, null));
        }
        this.showEventTracker.onLineItemImpression(adUnitId, adNetwork, this.trackingInfo, placementId, sessionId, this.adUnitName, usageType, requestId, 1);
    }
}
