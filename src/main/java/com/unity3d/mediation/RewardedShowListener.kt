/*
 * Relays one rewarded ad's show-time callbacks from a mediation adapter to the app's
 * IRewardedAdShowListener and to the tracking services. Each callback posts the app-facing call to
 * the UI thread through the held Activity, then reports to ShowEventTracker or AdEventTracker on
 * the calling thread, so the report can run before the app callback does. Closing or failing
 * resets the ad's state holder to UNLOADED before notifying the app. The reward path also sends a
 * server-to-server redeem event, but only when the show options carry redeem data.
 */
package com.unity3d.mediation

import android.app.Activity
import com.unity3d.mediation.errors.ShowError
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.mediationadapter.AdNetwork
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationReward
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedShowListener
import com.unity3d.mediation.mediationadapter.errors.AdapterShowError
import com.unity3d.mediation.s2s.S2SEventSender
import com.unity3d.mediation.tracking.AdEventTracker
import com.unity3d.mediation.tracking.ShowEventTracker
import com.unity3d.mediation.tracking.WaterfallInfo
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2
import java.util.Date
import java.util.UUID

/**
 * Holds every identifier a report needs (line item, network, ad unit, mediation, request,
 * installation, waterfall), so each callback can report without looking anything up; adNetwork and
 * showOptions may be null.
 */
class RewardedShowListener(
    private val ad: RewardedAd,
    private val showOptions: RewardedAdShowOptions?,
    private val listener: IRewardedAdShowListener,
    private val showEventTracker: ShowEventTracker,
    private val adEventTracker: AdEventTracker,
    private val s2sSender: S2SEventSender,
    private val lineItemId: String,
    private val adNetwork: AdNetwork?,
    private val adUnitId: String,
    private val mediationId: String,
    private val impressionDataBuilder: ImpressionData.Builder,
    private val waterfallInfo: WaterfallInfo,
    private val sendImpressionData: Boolean,
    private val requestId: String,
    private val usageType: Enums.UsageType,
    private val installationId: String,
    private val activity: Activity
) : IMediationRewardedShowListener {

    /**
     * Forwards the click to the app on the UI thread, then records a line-item click with the same
     * identifiers as the other show events.
     */
    override fun onClicked() {
        activity.runOnUiThread {
            listener.onRewardedClicked(ad)
        }

        showEventTracker.onLineItemClick(
            lineItemId,
            adNetwork,
            waterfallInfo,
            mediationId,
            adUnitId,
            requestId,
            usageType,
            installationId,
            1
        )
    }

    /**
     * The state is reset first, on the adapter's thread, so the ad already reads as UNLOADED when
     * the app's onRewardedClosed runs and possibly reloads it.
     */
    override fun onClosed() {
        ad.adStateHolder.setState(AdState.UNLOADED)
        activity.runOnUiThread {
            listener.onRewardedClosed(ad)
        }

        showEventTracker.onLineItemComplete(
            lineItemId,
            adNetwork,
            waterfallInfo,
            mediationId,
            adUnitId,
            requestId,
            usageType,
            installationId,
            1
        )
    }

    /**
     * Only notifies and tracks; the ad state is left unchanged here, unlike in onClosed and
     * onFailed.
     */
    override fun onShown() {
        activity.runOnUiThread {
            listener.onRewardedShowed(ad)
        }

        showEventTracker.onLineItemAdShown(
            lineItemId,
            adNetwork,
            waterfallInfo,
            mediationId,
            adUnitId,
            requestId,
            usageType,
            installationId,
            1
        )
    }

    /**
     * The adapter error is converted with ShowError.asShowError for the app callback, while the
     * diagnostics report gets the raw AdapterShowError, the message and the rewarded format.
     */
    override fun onFailed(error: AdapterShowError, message: String?) {
        ad.adStateHolder.setState(AdState.UNLOADED)
        activity.runOnUiThread {
            listener.onRewardedFailedShow(ad, ShowError.asShowError(error), message)
        }

        adEventTracker.reportAdapterShowFailed(
            mediationId,
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED,
            adUnitId,
            waterfallInfo.waterfallId,
            lineItemId,
            adNetwork,
            usageType, error, message
        )
    }

    /**
     * Chooses what is published for the impression: with sendImpressionData a fresh UUID and the
     * current epoch-millisecond time are written into the shared builder, and build() runs later
     * inside the UI-thread runnable; otherwise null is published for the ad unit.
     */
    override fun onImpression() {
        val showRunner = if (sendImpressionData) {
            impressionDataBuilder.impressionId = UUID.randomUUID().toString()
            impressionDataBuilder.timestamp = Date().time.toString()

            Runnable {
                ImpressionEventPublisher.publish(adUnitId, impressionDataBuilder.build())
            }
        } else {
            Runnable {
                ImpressionEventPublisher.publish(adUnitId, null)
            }
        }

        activity.runOnUiThread(showRunner)

        // Impression tracking happens whether or not impression data was sent to the app.
        showEventTracker.onLineItemImpression(
            lineItemId,
            adNetwork,
            waterfallInfo,
            mediationId,
            adUnitId,
            requestId,
            usageType,
            installationId,
            1
        )
    }

    /**
     * Reports the reward to both trackers, optionally redeems server-side, and only then hands the
     * reward to the app on the UI thread.
     */
    override fun onUserRewarded(reward: IMediationReward) {
        showEventTracker.onLineItemRewardCallback(
            lineItemId,
            adNetwork,
            waterfallInfo,
            mediationId,
            adUnitId,
            requestId,
            usageType,
            installationId,
            1
        )
        adEventTracker.reportUserRewarded(
            mediationId,
            adUnitId,
            waterfallInfo.waterfallId,
            adNetwork,
            reward.type,
            reward.amount
        )
        // Skipped entirely when showOptions is null or has no s2SRedeemData.
        showOptions?.s2SRedeemData?.let {
            s2sSender.sendRedeemEvent(
                it,
                mediationId,
                adUnitId,
                waterfallInfo.waterfallId,
                lineItemId,
                adNetwork,
                waterfallInfo.instanceId()
            )
        }

        activity.runOnUiThread {
            listener.onUserRewarded(
                ad,
                object : IReward {
                    override fun getAmount(): String {
                        return reward.amount
                    }

                    override fun getType(): String {
                        return reward.type
                    }
                }
            )
        }
    }
}
