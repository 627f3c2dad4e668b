/*
 * Declares the reporting contract for the SDK's diagnostics events, one method per event and no
 * bodies. Each method takes the ids that place its event (ad unit, event or opportunity id, ad id,
 * line item), plus the network, usage type or ad state where they apply. Failure reports pair an
 * error enum with an optional message, timed reports take milliseconds, and many accept an
 * optional EventExtras of string info and integer values. setSessionId and setEnabled are the only
 * members not named after a report.
 */
package com.unity3d.mediation.tracking

import com.unity3d.mediation.AdState
import com.unity3d.mediation.AdapterInitState
import com.unity3d.mediation.errors.AdError
import com.unity3d.mediation.errors.LoadError
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.mediationadapter.AdNetwork
import com.unity3d.mediation.mediationadapter.errors.AdapterInitializationError
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError
import com.unity3d.mediation.mediationadapter.errors.AdapterShowError
import com.unity3d.mediation.mediationadapter.errors.HeaderBiddingTokenError
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2

/**
 * Reports the SDK's diagnostics events: one method for each event.
 */
interface AdEventTracker {
    /**
     * Extra information and values that an event carries.
     */
    data class EventExtras(val eventInfo: Map<String, String?>, val eventValues: Map<String, Int>)

    /**
     * adapterClass is the one non-null argument, the Class that was looked up; the missing type,
     * both event ids and the network may all be null.
     */
    fun reportAdapterNotFound(missingAdapterType: String?,
        adapterClass: Class<*>,
        eventId: String?,
        networkEventId: String?,
        network: AdNetwork?)
    fun reportAdUnitCreated(adUnitId: String?,
        format: AdUnitFormat2,
        eventId: String,
        extras: AdEventTracker.EventExtras?)
    fun reportBannerAdapterDestroyed(adUnitId: String?,
        eventId: String?,
        networkEventId: String?,
        lineItemId: String?,
        usageType: Enums.UsageType?,
        adNetwork: AdNetwork?,
        adState: AdState,
        extras: AdEventTracker.EventExtras?)
    fun reportInstantiationProtoParseFailed(eventId: String?, adId: String?)
    fun reportAdapterInitCalled(eventId: String?,
        adId: String?,
        adNetwork: AdNetwork?,
        adapterParameters: Map<String, String>?,
        usageType: Enums.UsageType?)
    fun reportAdUnitLoad(adUnitId: String?,
        format: AdUnitFormat2,
        eventId: String,
        extras: AdEventTracker.EventExtras?)
    /**
     * The ad-unit-level failure: error is the SDK's own LoadError, not an adapter error, and
     * timeElapsedInMilliseconds is the load's duration; headerBiddingToken is non-null here, as in
     * reportAdUnitLoaded.
     */
    fun reportAdUnitLoadFailed(adUnitId: String?,
        format: AdUnitFormat2,
        eventId: String,
        headerBiddingToken: String,
        error: LoadError,
        timeElapsedInMilliseconds: Long,
        extras: AdEventTracker.EventExtras?)
    /**
     * Success counterpart of reportAdUnitLoadFailed, which also names the network, line item and
     * usage type that filled; any of those three may be null.
     */
    fun reportAdUnitLoaded(adUnitId: String?,
        format: AdUnitFormat2,
        eventId: String,
        headerBiddingToken: String,
        adNetwork: AdNetwork?,
        lineItemId: String?,
        usageType: Enums.UsageType?,
        timeElapsedInMilliseconds: Long,
        extras: AdEventTracker.EventExtras?)
    /**
     * Unlike most reports here, lineItemId and errorMessage are non-null, and the error is the
     * SDK-level AdError rather than an AdapterShowError.
     */
    fun reportAdUnitShowFailed(adUnitId: String?,
        format: AdUnitFormat2,
        eventId: String,
        headerBiddingToken: String,
        lineItemId: String,
        adNetwork: AdNetwork?,
        usageType: Enums.UsageType?,
        error: AdError,
        errorMessage: String)
    fun reportUserRewarded(adUnitId: String?,
        eventId: String?,
        headerBiddingToken: String,
        adNetwork: AdNetwork?,
        rewardItemType: String,
        rewardItemAmount: String)
    /**
     * The line-item-level failure carries the adapter's own AdapterLoadError and message, both
     * nullable, and the adapter's time in milliseconds; opportunityId, lineItemId and adId must be
     * given.
     */
    fun reportAdapterLoadFailed(adUnitId: String?,
        opportunityId: String,
        format: AdUnitFormat2,
        lineItemId: String,
        adId: String,
        network: AdNetwork?,
        loadError: AdapterLoadError?,
        loadErrorMessage: String?,
        adapterTimeElapsedInMilliseconds: Long,
        extras: AdEventTracker.EventExtras?)
    fun reportAdapterShowFailed(adUnitId: String?,
        format: AdUnitFormat2,
        opportunityId: String,
        adId: String,
        lineItemId: String?,
        network: AdNetwork?,
        usageType: Enums.UsageType?,
        error: AdapterShowError?,
        errorMessage: String?)
    /**
     * timeElapsedFromLoadedToShow is a Long measured from load to show; the name gives no unit,
     * unlike the millisecond-named parameters.
     */
    fun reportAdUnitShown(adUnitId: String?,
        format: AdUnitFormat2,
        opportunityId: String,
        adId: String,
        network: AdNetwork?,
        usageType: Enums.UsageType?,
        timeElapsedFromLoadedToShow: Long)
    fun reportBannerAttachedToViewHierarchy(adUnitId: String?,
        opportunityId: String,
        adNetwork: AdNetwork?,
        usageType: Enums.UsageType?,
        adState: AdState?,
        extras: AdEventTracker.EventExtras?)
    fun reportBannerClicked(adUnitId: String?,
        opportunityId: String,
        adId: String,
        adNetwork: AdNetwork?,
        usageType: Enums.UsageType?,
        lineItemId: String?,
        extras: AdEventTracker.EventExtras?)
    /**
     * The refresh report carries the banner's AdState but names no network, usage type or line
     * item.
     */
    fun reportBannerRefreshCalled(adUnitId: String?,
        opportunityId: String,
        adId: String,
        adState: AdState?,
        extras: AdEventTracker.EventExtras?)
    fun reportBannerRemovedFromViewHierarchy(adUnitId: String?,
        opportunityId: String,
        adId: String?,
        adNetwork: AdNetwork?,
        usageType: Enums.UsageType?,
        adState: AdState?,
        extras: AdEventTracker.EventExtras?)
    /**
     * Neither setter carries event ids; setSessionId requires a non-null id.
     */
    fun setSessionId(sessionId: String)
    fun setEnabled(isEnabled: Boolean)
    /**
     * statusCode is the HTTP status as an Int; the url may be null.
     */
    fun reportInstantiationHttpError(adUnitId: String?, opportunityId: String, url: String?, statusCode: Int)
    fun reportTrackingHttpError(adUnitId: String?,
        opportunityId: String,
        adId: String?,
        url: String?,
        errorMessage: String?,
        statusCode: Int)
    fun reportMediationInitCalled(adUnitId: String?, opportunityId: String?)
    /**
     * Both header-bidding reports carry the adapter's AdapterInitState; the error report adds a
     * non-null HeaderBiddingTokenError and an optional message.
     */
    fun reportHeaderBiddingTokenSuccess(adUnitId: String?,
        opportunityId: String?,
        adNetwork: AdNetwork?,
        timeElapsedInMilliseconds: Long,
        adapterInitializationState: AdapterInitState)
    fun reportHeaderBiddingTokenError(adUnitId: String?,
        opportunityId: String?,
        adNetwork: AdNetwork?,
        adapterInitializationState: AdapterInitState,
        hbError: HeaderBiddingTokenError,
        errorMessage: String?,
        timeElapsedInMilliseconds: Long)
    /**
     * The two depth reports share their ids and totalLength; only reportWaterfallLoadedDepth adds
     * loadedDepth.
     */
    fun reportWaterfallTotalDepth(adUnitId: String?, eventId: String?, adId: String?, waterfallId: String?, totalLength: Int)
    fun reportWaterfallLoadedDepth(adUnitId: String?,
        eventId: String?,
        adId: String?,
        waterfallId: String?,
        totalLength: Int,
        loadedDepth: Int)
    fun reportSdkInitFailed(eventId: String?, adId: String?, errorMessage: String?)
    /**
     * Adapter init success and failure take the same ids, network, adapter parameters and elapsed
     * milliseconds; the failure adds a nullable message and AdapterInitializationError.
     */
    fun reportAdapterInitSuccess(eventId: String?,
        opportunityId: String?,
        network: AdNetwork?,
        adapterParameters: Map<String, String>?,
        initTimeElapsedInMilliseconds: Long)
    fun reportAdapterInitFailed(eventId: String?,
        opportunityId: String?,
        network: AdNetwork?,
        adapterParameters: Map<String, String>?,
        initTimeElapsedInMilliseconds: Long,
        errorMessage: String?,
        error: AdapterInitializationError?)
}
