/*
 * Receives show-lifecycle events from an interstitial network adapter, relays each to the app's
 * show listener on the UI thread through the activity, and records the matching tracking event
 * using ids fixed at construction. Failure and close both return the InterstitialAd's state to
 * UNLOADED before the app is notified. Impressions also publish impression data, or null when
 * reporting is disabled, through ImpressionEventPublisher.
 */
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
    public final String lineItemId, adUnitId, mediationId, requestId, installationId;
    public final AdNetwork adNetwork;
    public final boolean impressionEnabled;
    public final ImpressionData.Builder impressionData;
    public final Activity activity;
    public final WaterfallInfo trackingInfo;
    public final Enums.UsageType usageType;

    public InterstitialShowCallback(InterstitialAd baseAd,
                             IInterstitialAdShowListener showListener,
                             ShowEventTracker showEventTracker,
                             AdEventTracker adEventTracker, String lineItemId,
                             AdNetwork adNetwork, String adUnitId, String mediationId,
                             ImpressionData.Builder impressionData,
                             WaterfallInfo trackingInfo, boolean impressionEnabled,
                             String requestId, Enums.UsageType usageType, String installationId,
                             Activity activity, int reserved) {
        this.baseAd = baseAd;
        this.showListener = showListener;
        this.showEventTracker = showEventTracker;
        this.eventTracker = adEventTracker;
        this.lineItemId = lineItemId;
        this.adNetwork = adNetwork;
        this.adUnitId = adUnitId;
        this.mediationId = mediationId;
        this.impressionData = impressionData;
        this.impressionEnabled = impressionEnabled;
        this.trackingInfo = trackingInfo;
        this.requestId = requestId;
        this.usageType = usageType;
        this.installationId = installationId;
        this.activity = activity;
    }

    @Override
    public void onShown() {
        // The app callback is posted to the UI thread while tracking runs at once on the calling
        // thread, so tracking can happen before the listener runs.
        this.activity.runOnUiThread(() -> this.showListener.onInterstitialShowed(baseAd));
        this.showEventTracker.onLineItemAdShown(lineItemId, adNetwork, this.trackingInfo, mediationId, adUnitId, requestId, usageType, installationId, 1);
    }

    @Override
    public void onFailed(AdapterShowError adapterShowError, String message) {
        // State is reset before the callback is posted, so the app's failure handler already sees
        // UNLOADED.
        baseAd.adStateHolder.setState(AdState.UNLOADED);
        // The adapter's error is translated to the public ShowError through ShowError.asShowError;
        // the message passes through unchanged.
        this.activity.runOnUiThread(() -> this.showListener.onInterstitialFailedShow(baseAd, ShowError.asShowError(adapterShowError), message));
        // The failure is tracked with the interstitial format and the waterfall id taken from the
        // tracking info.
        this.eventTracker.reportAdapterShowFailed(mediationId,
                AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, adUnitId, this.trackingInfo.getWaterfallId(), lineItemId, adNetwork,
                usageType, adapterShowError, message);
    }

    @Override
    public void onClicked() {
        this.activity.runOnUiThread(() -> showListener.onInterstitialClicked(baseAd));
        this.showEventTracker.onLineItemClick(lineItemId, adNetwork, this.trackingInfo, mediationId, adUnitId, this.requestId, usageType, installationId, 1);

    }

    @Override
    public void onClosed() {
        // Setting UNLOADED before posting the close callback means onInterstitialClosed already
        // sees the ad as unloaded.
        baseAd.adStateHolder.setState(AdState.UNLOADED);
        this.activity.runOnUiThread(() -> this.showListener.onInterstitialClosed(baseAd));
        this.showEventTracker.onLineItemComplete(lineItemId, adNetwork, this.trackingInfo, mediationId, adUnitId, requestId, usageType, installationId, 1);
    }

    @Override
    public void onImpression() {
        // When impression reporting is on, a fresh random impression id and a millisecond
        // timestamp are written to the builder and the built data is published; when off, null is
        // published, so subscribers still get an event for the ad unit but no data.
        if (impressionEnabled) {
            // The id and timestamp are written onto the builder passed in, so each impression
            // overwrites the values from the previous one.
            impressionData.impressionId = UUID.randomUUID().toString();
            impressionData.timestamp = String.valueOf(new Date().getTime());
            // build runs inside the posted task, so the builder's fields are read when the UI
            // thread runs it, not when it is posted.
            this.activity.runOnUiThread(() -> ImpressionEventPublisher.publish(adUnitId, impressionData.build()));
        } else {
            this.activity.runOnUiThread(() -> ImpressionEventPublisher.publish(adUnitId, null));
        }
        this.showEventTracker.onLineItemImpression(lineItemId, adNetwork, this.trackingInfo, mediationId, adUnitId, this.requestId, usageType, installationId, 1);
    }
}
