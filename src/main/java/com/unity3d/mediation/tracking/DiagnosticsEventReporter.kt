/*
 * Turns mediation lifecycle callbacks from the AdEventTracker interface into protobuf
 * DiagnosticsEvent messages and hands their serialized bytes to an EventSender. Each report method
 * collects string facts into an eventInfo map and integer facts into an eventValues map, often
 * through the shared helpers for network, screen and adapter-parameter data, and then calls
 * sendDiagnosticEvent. That one private method adds device, app and session fields, drops empty
 * string entries, builds the message and posts it to the diagnostics endpoint with a callback that
 * only logs. Shared state is the enabled flag and the session id, set through setEnabled and
 * setSessionId, plus the de-duplication list that reportAdapterNotFound keeps.
 */
package com.unity3d.mediation.tracking

import com.unity3d.mediation.AdState
import com.unity3d.mediation.AdapterInitState
import com.unity3d.mediation.EndpointConfig
import com.unity3d.mediation.ad.AdSessionIds
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.errors.AdError
import com.unity3d.mediation.errors.LoadError
import com.unity3d.mediation.instantiationservice.InstanceInfo
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.logger.Logger
import com.unity3d.mediation.mediationadapter.AdNetwork
import com.unity3d.mediation.mediationadapter.AdapterSummary
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager
import com.unity3d.mediation.mediationadapter.errors.AdapterInitializationError
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError
import com.unity3d.mediation.mediationadapter.errors.AdapterShowError
import com.unity3d.mediation.mediationadapter.errors.HeaderBiddingTokenError
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents.DiagnosticsEvent
import com.unity3d.mediation.tracking.v2.proto.EventType
import com.unity3d.mediation.tracking.v2.proto.NetworkType
import com.unity3d.mediation.tracking.v2.proto.Platform

import java.util.UUID

import okhttp3.Response

/**
 * State lives in instance fields, so de-duplication of missing adapters, the disable switch and
 * the session id only apply to calls made on the same instance.
 */
class DiagnosticsEventReporter : AdEventTracker {

    /**
     * Null until setSessionId is called; while null, events go out without a session id field.
     * This is separate from the app session id, which is read from AdSessionIds on every send.
     */
    private var sessionId: String? = null
    /**
     * Keys are the adapter class simple name joined directly to the network name. Entries are
     * never removed, so each key is reported at most once per instance. The list is only read and
     * written inside the synchronized reportAdapterNotFound.
     */
    private val reportedMissingAdapters: MutableList<String> = mutableListOf()
    /**
     * Starts true. When false, sendDiagnosticEvent returns before building anything, so every
     * report method stops sending, though map building and any side effects before the send still
     * run.
     */
    private var enabled: Boolean = true

    /**
     * Every event is stamped with this fixed Android platform value.
     */
    private val platform: Platform = Platform.PLATFORM_ANDROID

    private val endpointConfig: EndpointConfig
    private val eventSender: EventSender
    private val instanceInfo: InstanceInfo
    private val deviceInfoProvider: DeviceInfoProvider

    /**
     * endpointConfig supplies the base URL on each send, eventSender performs the transport, and
     * deviceInfoProvider is queried for device, app and screen data every time an event is built.
     */
    constructor(endpointConfig: EndpointConfig, eventSender: EventSender, instanceInfo: InstanceInfo, deviceInfoProvider: DeviceInfoProvider) {
        this.endpointConfig = endpointConfig
        this.eventSender = eventSender
        this.instanceInfo = instanceInfo
        this.deviceInfoProvider = deviceInfoProvider
    }

    /**
     * Synchronized so that the contains check and the add on reportedMissingAdapters happen as one
     * step when several threads report the same missing adapter at once.
     */
    @Synchronized
    override fun reportAdapterNotFound(missingAdapterType: String?, adapterClass: Class<*>, eventId: String?, networkEventId: String?, network: AdNetwork?) {
        // Example: adapter class FooAdapter with a network named BAR gives the key FooAdapterBAR.
        // network must be non-null here; the !! throws NullPointerException before anything is
        // recorded.
        val missingAdapter = adapterClass.simpleName + network!!.name
        if (reportedMissingAdapters.contains(missingAdapter)) {
            return
        }
        // Recorded before sending, so the key stays marked even if reporting is disabled or the
        // send fails; that adapter is never reported again by this instance.
        reportedMissingAdapters.add(missingAdapter)

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        eventInfo["ADAPTER_INTERFACE"] = adapterClass.simpleName

        addNetworkInfo(eventInfo, network)
        // missingAdapterType fills the ad unit id slot of sendDiagnosticEvent and networkEventId
        // fills the header bidding token slot.
        sendDiagnosticEvent(missingAdapterType, EventType.EVENT_TYPE_FAILED_TO_FIND_ADAPTER, eventId, networkEventId, eventInfo, null)
    }

    /**
     * Extras are copied in first; for banners, addDeviceScreenInfo runs afterwards and overwrites
     * any screen keys the extras carried.
     */
    override fun reportAdUnitCreated(adUnitId: String?, format: AdUnitFormat2, eventId: String, extras: AdEventTracker.EventExtras?) {
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        val eventValues: MutableMap<String, Int> = mutableMapOf()
        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        // Only interstitial, rewarded and banner formats produce an event type; any other format
        // returns without sending anything.
        val event = when (format) {
            AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL -> EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_CREATED
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED -> EventType.EVENT_TYPE_REWARDED_ADUNIT_CREATED
            AdUnitFormat2.AD_UNIT_FORMAT_BANNER -> {
                addDeviceScreenInfo(eventInfo, eventValues)
                EventType.EVENT_TYPE_BANNER_ADUNIT_CREATED
            }
            else -> return //Should not get here.
        }
        // No header bidding token is passed, so sendDiagnosticEvent fills that field with
        // DefaultUUID.
        sendDiagnosticEvent(adUnitId, event, eventId, null, eventInfo, eventValues)
    }

    override fun reportBannerAdapterDestroyed(
        adUnitId: String?,
        eventId: String?,
        networkEventId: String?,
        lineItemId: String?,
        usageType: Enums.UsageType?,
        adNetwork: AdNetwork?,
        adState: AdState,
        extras: AdEventTracker.EventExtras?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()

        // A null line item id becomes DefaultUUID instead of staying null, so the key survives the
        // empty-value filter in sendDiagnosticEvent.
        eventInfo["LINE_ITEM_ID"] = lineItemId ?: DefaultUUID
        // Stores the raw enum name, such as TRADITIONAL_USAGE_TYPE, whereas usageTypeName
        // elsewhere yields USAGE_TYPE_TRADITIONAL; a null usage type becomes the name of
        // UNKNOWN_USAGE_TYPE.
        eventInfo["USAGE_TYPE"] = usageType?.let {  it.name } ?: Enums.UsageType.UNKNOWN_USAGE_TYPE.name
        eventInfo["AD_STATE"] = adState.name

        val eventValues: MutableMap<String, Int> = mutableMapOf()


        //Add adapter version and network sdk version
        addNetworkInfo(eventInfo, adNetwork)

        //Add screen info to event
        addDeviceScreenInfo(eventInfo, eventValues)

        // Extras are applied last here, so they override any key set above, including line item,
        // state, network and screen entries.
        extras?.let {
            eventInfo.putAll(extras.eventInfo)
            eventValues.putAll(extras.eventValues)
        }

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_BANNER_ADAPTER_DESTROYED, eventId, networkEventId, eventInfo, eventValues)

    }

    /**
     * eventId goes into the ad unit id slot and adId into the event id slot; no info or values are
     * attached, so only the base fields are sent.
     */
    override fun reportInstantiationProtoParseFailed(eventId: String?, adId: String?) {
        sendDiagnosticEvent(eventId, EventType.EVENT_TYPE_INSTANTIATION_SERVICE_PROTO_FAILED_TO_PARSE, adId, null, null, null)
    }

    override fun reportAdapterInitCalled(eventId: String?, adId: String?,
                                         adNetwork: AdNetwork?,
                                         adapterParameters: Map<String, String>?,
                                         usageType: Enums.UsageType?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()

        //Add adapter version and network sdk version
        addNetworkInfo(eventInfo, adNetwork)
        // Added only when a usage type is given, so a null usage type leaves no USAGE_TYPE key at
        // all, unlike methods that call usageTypeName with null.
        usageType?.let { eventInfo.put("USAGE_TYPE", usageTypeName(it)) }
        // Add adapter initialization parameters for this instantiation request.
        adapterParameters?.let { addAdapterParameters(eventInfo, "ADAPTER_PARAMETER", it) }

        // As in reportInstantiationProtoParseFailed, eventId fills the ad unit id slot and adId
        // the event id slot.
        sendDiagnosticEvent(eventId, EventType.EVENT_TYPE_ADAPTER_INIT_CALLED, adId, null, eventInfo, null)

    }

    /**
     * Same merge order and format mapping as reportAdUnitCreated, with the load event types:
     * extras first, banner screen info after.
     */
    override fun reportAdUnitLoad(adUnitId: String?, format: AdUnitFormat2, eventId: String, extras: AdEventTracker.EventExtras?) {
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        val eventValues: MutableMap<String, Int> = mutableMapOf()
        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        val event = when (format) {
            AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL -> EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_LOAD
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED -> EventType.EVENT_TYPE_REWARDED_ADUNIT_LOAD
            AdUnitFormat2.AD_UNIT_FORMAT_BANNER -> {
                addDeviceScreenInfo(eventInfo, eventValues)
                EventType.EVENT_TYPE_BANNER_ADUNIT_LOAD
            }
            else -> return //Should not get here.
        }
        sendDiagnosticEvent(adUnitId, event, eventId, null, eventInfo, eventValues)
    }

    override fun reportAdUnitLoadFailed(adUnitId: String?,
                                        format: AdUnitFormat2,
                                        eventId: String,
                                        headerBiddingToken: String,
                                        error: LoadError,
                                        timeElapsedInMilliseconds: Long,
                                        extras: AdEventTracker.EventExtras?) {
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        // The error's string form is appended to the prefix; an error whose toString is X gives
        // LOAD_ERROR_X.
        eventInfo["ERROR_TYPE"] = "LOAD_ERROR_$error"

        val eventValues: MutableMap<String, Int> = mutableMapOf()
        // The Long from AdSessionIds.elapsedSince is narrowed with toInt, which keeps only the low
        // 32 bits, so a result above Int.MAX_VALUE would wrap.
        eventValues["AD_UNIT_FAILED_TO_LOAD_TIME_MS"] =  AdSessionIds.elapsedSince(timeElapsedInMilliseconds).toInt()

        // Extras come after the error and timing entries, so they can override them; banner screen
        // info is added after the extras and wins over them.
        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        val event = when (format) {
            AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL -> EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_LOAD_FAILED
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED -> EventType.EVENT_TYPE_REWARDED_ADUNIT_LOAD_FAILED
            AdUnitFormat2.AD_UNIT_FORMAT_BANNER -> {
                addDeviceScreenInfo(eventInfo, eventValues)
                EventType.EVENT_TYPE_BANNER_ADUNIT_LOAD_FAILED
            }
            else -> return //Should not get here.
        }
        // headerBiddingToken is passed in the adId slot, so it becomes the event's header bidding
        // token.
        sendDiagnosticEvent(adUnitId, event, eventId, headerBiddingToken, eventInfo, eventValues)
    }

    override fun reportAdUnitLoaded(adUnitId: String?,
                                    format: AdUnitFormat2, eventId: String,
                                    headerBiddingToken: String,
                                    adNetwork: AdNetwork?,
                                    lineItemId: String?,
                                    usageType: Enums.UsageType?,
                                    timeElapsedInMilliseconds: Long,
                                    extras: AdEventTracker.EventExtras?) {
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        // usageTypeName maps a null usage type to USAGE_TYPE_UNKNOWN, so this key is always
        // present.
        eventInfo["USAGE_TYPE"] = usageTypeName(usageType)
        // A null lineItemId is stored as null here and then removed by the empty-value filter in
        // sendDiagnosticEvent.
        eventInfo["LINE_ITEM_ID"] = lineItemId
        addNetworkInfo(eventInfo, adNetwork)

        val eventValues: MutableMap<String, Int> = mutableMapOf()
        // Same elapsedSince and toInt narrowing as the load-failure timing.
        eventValues["AD_UNIT_LOADED_TIME_MS"] = AdSessionIds.elapsedSince(timeElapsedInMilliseconds).toInt()

        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        val event = when (format) {
            AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL -> EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_LOADED
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED -> EventType.EVENT_TYPE_REWARDED_ADUNIT_LOADED
            AdUnitFormat2.AD_UNIT_FORMAT_BANNER -> {
                addDeviceScreenInfo(eventInfo, eventValues)
                EventType.EVENT_TYPE_BANNER_ADUNIT_LOADED
            }
            else -> return // Should not get here
        }

        sendDiagnosticEvent(adUnitId, event, eventId, headerBiddingToken, eventInfo, eventValues)

    }

    override fun reportAdUnitShowFailed(adUnitId: String?,
                                        format: AdUnitFormat2,
                                        eventId: String,
                                        headerBiddingToken: String,
                                        lineItemId: String,
                                        adNetwork: AdNetwork?,
                                        usageType: Enums.UsageType?,
                                        error: AdError,
                                        errorMessage: String) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        eventInfo["LINE_ITEM_ID"] = lineItemId
        eventInfo["ERROR_TYPE"] = "SHOW_ERROR_$error"
        eventInfo["USAGE_TYPE"] = usageTypeName(usageType)
        // An empty errorMessage is later removed by the empty-value filter, leaving no
        // ERROR_MESSAGE key.
        eventInfo["ERROR_MESSAGE"] = errorMessage

        addNetworkInfo(eventInfo, adNetwork)

        // Banner format is not handled here; it returns without sending, as does any format other
        // than interstitial and rewarded.
        val event = when (format) {
            AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL -> EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW_FAILED
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED -> EventType.EVENT_TYPE_REWARDED_ADUNIT_SHOW_FAILED
            else -> return // Should not get here
        }

        sendDiagnosticEvent(adUnitId, event, eventId, headerBiddingToken, eventInfo, null)

    }

    override fun reportUserRewarded(adUnitId: String?, eventId: String?,
                                    headerBiddingToken: String,
                                    adNetwork: AdNetwork?,
                                    rewardItemType: String,
                                    rewardItemAmount: String) {
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        // Reward type and amount are kept as strings; an empty one is dropped before sending.
        eventInfo["REWARD_TYPE"] = rewardItemType
        eventInfo["REWARD_AMOUNT"] = rewardItemAmount
        addNetworkInfo(eventInfo, adNetwork)

        // Always reported as a rewarded event type, since this method takes no format parameter.
        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_REWARDED_ADUNIT_USER_REWARDED, eventId, headerBiddingToken, eventInfo, null)
    }

    override fun reportAdapterLoadFailed(adUnitId: String?,
                                         opportunityId: String,
                                         format: AdUnitFormat2,
                                         lineItemId: String,
                                         adId: String,
                                         network: AdNetwork?, loadError: AdapterLoadError?,
                                         loadErrorMessage: String?,
                                         adapterTimeElapsedInMilliseconds: Long,
                                         extras: AdEventTracker.EventExtras?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        // The error's string form is appended; a null loadError interpolates as the text null,
        // which is non-empty and so stays in the event.
        eventInfo["ERROR_TYPE"] = "ADAPTER_LOAD_ERROR_$loadError"
        // The empty-string fallback means a null message is removed by the filter, the same as if
        // the key were never set.
        eventInfo["ERROR_MESSAGE"] = loadErrorMessage ?: ""
        eventInfo["LINE_ITEM_ID"] = lineItemId
        addNetworkInfo(eventInfo, network)
        val eventValues: MutableMap<String, Int> = mutableMapOf()
        eventValues["ADAPTER_FAILED_TO_LOAD_TIME_MS"] = AdSessionIds.elapsedSince(adapterTimeElapsedInMilliseconds).toInt()
        // Screen info only for banners; other formats send just the timing value, network info and
        // any extras.
        if ( format == AdUnitFormat2.AD_UNIT_FORMAT_BANNER) {
            addDeviceScreenInfo(eventInfo, eventValues)
        }
        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }
        // opportunityId becomes the event id and adId the header bidding token.
        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_ADAPTER_LOAD_FAILED, opportunityId, adId, eventInfo, eventValues)
    }

    override fun reportAdapterShowFailed(adUnitId: String?,
                                         format: AdUnitFormat2,
                                         opportunityId: String,
                                         adId: String,
                                         lineItemId: String?,
                                         network: AdNetwork?, usageType: Enums.UsageType?,
                                         error: AdapterShowError?, errorMessage: String?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()

        // The empty-string fallbacks for line item and message mean both keys are dropped by the
        // filter when the arguments are null.
        eventInfo["LINE_ITEM_ID"] = lineItemId ?: ""
        eventInfo["ERROR_TYPE"] = "ADAPTER_SHOW_ERROR_$error"
        eventInfo["USAGE_TYPE"] = usageTypeName(usageType)
        eventInfo["ERROR_MESSAGE"] = errorMessage ?: ""

        addNetworkInfo(eventInfo, network)

        // Reuses the show-failed event types of reportAdUnitShowFailed; the two are
        // distinguishable by the ERROR_TYPE prefix, SHOW_ERROR_ versus ADAPTER_SHOW_ERROR_. Banner
        // and other formats return without sending.
        val event = when (format) {
            AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL -> EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW_FAILED
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED -> EventType.EVENT_TYPE_REWARDED_ADUNIT_SHOW_FAILED
            else -> return // Should not get here
        }

        sendDiagnosticEvent(adUnitId, event, opportunityId, adId, eventInfo, null)
    }

    override fun reportAdUnitShown(adUnitId: String?,
                                   format: AdUnitFormat2,
                                   opportunityId: String,
                                   adId: String,
                                   network: AdNetwork?,
                                   usageType: Enums.UsageType?,
                                   timeElapsedFromLoadedToShow: Long) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        eventInfo["USAGE_TYPE"] = usageTypeName(usageType)
        addNetworkInfo(eventInfo, network)

        val eventValues: MutableMap<String, Int> = mutableMapOf()
        // The loaded-to-show timing goes through elapsedSince and the same toInt narrowing as the
        // load timings.
        eventValues["AD_UNIT_LOADED_TO_SHOW_TIME_MS"] = AdSessionIds.elapsedSince(timeElapsedFromLoadedToShow).toInt()

        // Only fullscreen formats are reported; a banner format returns without sending.
        val event = when (format) {
            AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL -> EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW
            AdUnitFormat2.AD_UNIT_FORMAT_REWARDED -> EventType.EVENT_TYPE_REWARDED_ADUNIT_SHOW
            else -> return // Should not get here
        }

        sendDiagnosticEvent(adUnitId, event, opportunityId, adId, eventInfo, eventValues)

    }

    override fun reportBannerAttachedToViewHierarchy(adUnitId: String?,
                                                     opportunityId: String,
                                                     adNetwork: AdNetwork?,
                                                     usageType: Enums.UsageType?,
                                                     adState: AdState?,
                                                     extras: AdEventTracker.EventExtras?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        val eventValues: MutableMap<String, Int> = mutableMapOf()

        // Screen info goes in first and extras last, so extras override screen, network, state and
        // usage keys.
        addDeviceScreenInfo(eventInfo, eventValues)

        addNetworkInfo(eventInfo, adNetwork)

        // A null adState becomes UNKNOWN; the usage fallback matches what usageTypeName already
        // returns for null.
        eventInfo.put("AD_STATE", adState?.let { it.name } ?: "UNKNOWN")
        eventInfo.put("USAGE_TYPE", usageType?.let { usageTypeName(it) } ?: "USAGE_TYPE_UNKNOWN" )

        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        // No header bidding token is passed, so DefaultUUID fills that field.
        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_BANNER_ADUNIT_ATTACHED_TO_VIEW_HIERARCHY, opportunityId, null, eventInfo, eventValues)
    }

    override fun reportBannerClicked(adUnitId: String?,
                                     opportunityId: String, adId: String,
                                     adNetwork: AdNetwork?, usageType: Enums.UsageType?,
                                     lineItemId: String?,
                                     extras: AdEventTracker.EventExtras?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        val eventValues: MutableMap<String, Int> = mutableMapOf()

        // Order of writes is network and screen info, then usage and line item, then extras; on a
        // shared key the later write wins.
        addNetworkInfo(eventInfo, adNetwork)
        addDeviceScreenInfo(eventInfo, eventValues)

        eventInfo["USAGE_TYPE"] = usageTypeName(usageType)
        // A null lineItemId is dropped by the filter in sendDiagnosticEvent.
        eventInfo["LINE_ITEM_ID"] = lineItemId

        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_BANNER_ADUNIT_CLICKED, opportunityId, adId, eventInfo, eventValues)
    }

    override fun reportBannerRefreshCalled(adUnitId: String?,
                                           opportunityId: String,
                                           adId: String,
                                           adState: AdState?,
                                           extras: AdEventTracker.EventExtras?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        val eventValues: MutableMap<String, Int> = mutableMapOf()

        // Refresh events carry state and screen data only, with no network or usage info.
        eventInfo["AD_STATE"] = adState?.let { it.name } ?: "UNKNOWN"
        addDeviceScreenInfo(eventInfo, eventValues)

        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_BANNER_ADUNIT_REFRESH_CALLED, opportunityId, adId, eventInfo, eventValues)

    }

    override fun reportBannerRemovedFromViewHierarchy(adUnitId: String?,
                                                      opportunityId: String,
                                                      adId: String?,
                                                      adNetwork: AdNetwork?,
                                                      usageType: Enums.UsageType?, adState: AdState?,
                                                      extras: AdEventTracker.EventExtras?) {

        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        val eventValues: MutableMap<String, Int> = mutableMapOf()

        addDeviceScreenInfo(eventInfo, eventValues)

        addNetworkInfo(eventInfo, adNetwork)

        // LINE_ITEM_ID is filled from adId, with the text null when adId is absent; that text is
        // non-empty and is kept. adId is not passed as the header bidding token, which therefore
        // falls back to DefaultUUID.
        eventInfo.put("LINE_ITEM_ID", adId ?: "null")
        eventInfo.put("AD_STATE", adState?.let { it.name } ?: "UNKNOWN")
        eventInfo.put("USAGE_TYPE", usageType?.let { usageTypeName(it) } ?: "USAGE_TYPE_UNKNOWN" )

        extras?.let {
            eventInfo.putAll(it.eventInfo)
            eventValues.putAll(it.eventValues)
        }

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_BANNER_ADUNIT_REMOVED_FROM_VIEW_HIERARCHY, opportunityId, null, eventInfo, eventValues)

    }

    /**
     * Affects only events built after this call; earlier sends already carry their own value or
     * none.
     */
    override fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    /**
     * Read at the start of each send; re-enabling resumes sending, but adapters marked in
     * reportAdapterNotFound while disabled stay marked.
     */
    override fun setEnabled(isEnabled: Boolean) {
        this.enabled = isEnabled
    }

    /**
     * Central path for every report method. adUnitId, eventId and adId land in the ad unit, event
     * id and header bidding token fields. eventInfo is filtered in place, so callers pass a map
     * they own; eventValues is copied as is.
     */
    private fun sendDiagnosticEvent(adUnitId: String?,
                                    eventType: EventType,
                                    eventId: String?, adId: String?,
                                    eventInfo: MutableMap<String, String?>?,
                                    eventValues: Map<String, Int>?) {

        // Checked before any device query or message building, so a disabled reporter does no work
        // past the caller's own map building.
        if (!enabled) return;

        // A missing token falls back to DefaultUUID, so the header bidding token field is always
        // set.
        val headerBiddingToken = adId ?: DefaultUUID

        // Device info is fetched fresh for every event rather than cached on the instance.
        val basicInfo = deviceInfoProvider.getBasicInfo()
        val eventBuilder =  DiagnosticsEvent.newBuilder()
            .setPlatform(platform)
            .setSdkVersion(deviceInfoProvider.sdkVersion)
            .setDeviceInfo(DiagnosticsEvent.DeviceInfo.newBuilder()
                .setMake(basicInfo.manufacturer)
                .setModel(basicInfo.model)
                .setApiLevel(basicInfo.sdkVersion.toString())
                .setOsVersion(basicInfo.osVersion)
                // Connectivity type by ordinal: 0 is cellular, 1 is wifi
                .setNetworkType(when (basicInfo.networkType.ordinal) {
                        0 -> NetworkType.NETWORK_TYPE_CELLULAR
                        1 -> NetworkType.NETWORK_TYPE_WIFI
                        else -> NetworkType.NETWORK_TYPE_UNKNOWN
                })
                .build()
            )
            .setAppInfo(deviceInfoProvider.appVersion)
            .setAdUnitId(adUnitId)
            .setEventType(eventType)
            .setAppSessionId(AdSessionIds.getSessionId())
            .setHeaderBiddingToken(headerBiddingToken)
            .setEventUuid(UUID.randomUUID().toString())
            .setSchemaVersion(EventSender.SchemaVersion)

        // OPTIONAL fields
        if (eventId != null) eventBuilder.setEventId(eventId)
        // Set only after setSessionId has been called.
        if (sessionId != null)  eventBuilder.setSessionId(sessionId!!)
        if (eventInfo != null) {
            // An explicit iterator lets entries be removed during traversal; for example {A=x,
            // B=null, C=} leaves only {A=x}.
            eventInfo.iterator().let {
                while (it.hasNext()) {
                    if (it.next().value.isNullOrEmpty()) {
                        // Only non-empty values are added to the event.
                        it.remove()
                    }
                }
            }
            // If every entry was removed, no event info is attached at all.
            if (eventInfo.size > 0) eventBuilder.putAllEventInfo(eventInfo)
        }
        // Values are not filtered, so zero entries are kept; only a null or empty map skips them.
        if (!eventValues.isNullOrEmpty()) eventBuilder.putAllEventValues(eventValues)

        // Build, serialization and send are wrapped so that any exception is logged at severe
        // level and never reaches the caller of the report method.
        try {
            val event: DiagnosticsEvent = eventBuilder.build()
            val eventBytesArray: ByteArray = event.toByteArray()
            // When no diagnostics endpoint is configured the base is empty, so the URL is just the
            // path /api/v2/diagnostic.
            val url = (endpointConfig.getEndpoint(EndpointConfig.EndpointType.DIAGNOSTICS) ?: "") + "/api/v2/diagnostic"

            // The callback only logs at fine level; a failed send is not retried or queued.
            val callback = object: EventSender.EventCallback {
                override fun onFailure(e: Exception) {
                    Logger.fine("Failed to send Diagnostic Event: $eventType")
                }

                override fun onResponse(response: Response) {
                    Logger.fine("Diagnostic Event: $eventType")
                    // Closes the OkHttp response so its resources are released; the body is never
                    // read.
                    response.close()
                }

            }
             // Sending is delegated; whether it blocks or runs in the background depends on the
             // EventSender given to the constructor.
             eventSender.send(eventBytesArray, url, callback)
        } catch (e: Exception) {
            Logger.severe("Send Diagnostic Event Exception: ", e)
        }
    }

    /**
     * Each key is the prefix, a space and the parameter name; prefix ADAPTER_PARAMETER with key
     * appId gives ADAPTER_PARAMETER appId. Existing keys of the same name are overwritten, and
     * empty values are later dropped by the filter.
     */
    private fun addAdapterParameters(eventInfo: MutableMap<String, String?>, prefix: String, adapterParameters: Map<String, String>) {
        for (entry in adapterParameters.entries) {
            val adapterParameter = "$prefix ${entry.key}"
            eventInfo[adapterParameter] = entry.value
        }
    }

    /**
     * Maps the two known usage types to USAGE_TYPE_ names; any other value, including null, gives
     * USAGE_TYPE_UNKNOWN, so the result is never empty.
     */
    private fun usageTypeName(usageType: Enums.UsageType?): String  {
        return when(usageType) {
            Enums.UsageType.TRADITIONAL_USAGE_TYPE -> "USAGE_TYPE_TRADITIONAL"
            Enums.UsageType.HEADER_BIDDING_USAGE_TYPE -> "USAGE_TYPE_HEADER_BIDDER"
            else -> "USAGE_TYPE_UNKNOWN"
        }
    }

    /**
     * Orientation name and density as text go into the string map, and width and height in dp into
     * the integer map, read at the moment of reporting.
     */
    private fun addDeviceScreenInfo(eventInfo: MutableMap<String, String?>, eventValues: MutableMap<String, Int>) {
        eventInfo["SCREEN_ORIENTATION"] = deviceInfoProvider.getOrientation().name
        eventInfo["PX_CONVERSION_RATE"] = deviceInfoProvider.getDensity().toString()
        eventValues["SCREEN_WIDTH"] = deviceInfoProvider.getWidthDp()
        eventValues["SCREEN_HEIGHT"] = deviceInfoProvider.getHeightDp()

    }

    /**
     * A null url is dropped by the filter, leaving only the status code value; no header bidding
     * token is passed.
     */
    override fun reportInstantiationHttpError(adUnitId: String?, opportunityId: String, url: String?, statusCode: Int) {
        val eventValues = mutableMapOf<String, Int>()
        eventValues.put("STATUS_CODE", statusCode)
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        eventInfo.put("URL", url)
        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_INSTANTIATION_SERVICE_HTTP_ERROR, opportunityId, null, eventInfo, eventValues)
    }

    /**
     * URL and message are dropped when null or empty; adId becomes the header bidding token.
     */
    override fun reportTrackingHttpError(adUnitId: String?, opportunityId: String, adId: String?, url: String?, errorMessage: String?, statusCode: Int) {
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        eventInfo.put("URL", url)
        eventInfo.put("ERROR_MESSAGE", errorMessage)
        val eventValues = mutableMapOf<String, Int>()
        eventValues.put("STATUS_CODE", statusCode)

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_TRACKING_SERVICE_HTTP_ERROR, opportunityId, adId, eventInfo, eventValues)
    }

    /**
     * With a null network the adapter manager is not queried. The name falls back to UNKNOWN and
     * both versions to the text null, all non-empty, so all three keys are always sent.
     */
    private fun addNetworkInfo(eventInfo: MutableMap<String, String?>, adNetwork: AdNetwork?) {
        val info: AdapterSummary? = adNetwork?.let { MediationAdaptersManager.getInfoForAdNetwork(it) }
        eventInfo.put("AD_NETWORK_NAME", adNetwork?.let { TrackingClient.adNetworkName(it) } ?: "UNKNOWN")
        eventInfo.put("ADAPTER_VERSION", info?.adapterSDKVersion ?: "null")
        eventInfo.put("AD_NETWORK_SDK_VERSION", info?.adNetworkSDKVersion ?: "null")
    }

    /**
     * Sends only the base fields; opportunityId fills the event id.
     */
    override fun reportMediationInitCalled(adUnitId: String?, opportunityId: String?) {
        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_MEDIATION_INIT_CALLED, opportunityId, null, null, null)
    }
    override fun reportHeaderBiddingTokenSuccess(adUnitId: String?,
                                                 opportunityId: String?,
                                                 adNetwork: AdNetwork?,
                                                 timeElapsedInMilliseconds: Long,
                                                 adapterInitializationState: AdapterInitState) {

        val eventInfo : MutableMap<String, String?> = mutableMapOf()
        addNetworkInfo(eventInfo, adNetwork)
        eventInfo["ADAPTER_INITIALIZATION_STATE"] = adapterInitializationState.name

        val eventValues : MutableMap<String, Int> = mutableMapOf()
        // Stored as given, without elapsedSince, so the caller supplies the duration itself; the
        // toInt narrowing still applies.
        eventValues["TOKEN_OPERATION_TIME_ELAPSED_IN_MILLISECONDS"] = timeElapsedInMilliseconds.toInt()

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_GET_HB_TOKEN_SUCCESS, opportunityId, null, eventInfo, eventValues)
    }

    override fun reportHeaderBiddingTokenError(adUnitId: String?,
                                               opportunityId: String?,
                                               adNetwork: AdNetwork?,
                                               adapterInitializationState: AdapterInitState,
                                               hbError: HeaderBiddingTokenError,
                                               errorMessage: String?,
                                               timeElapsedInMilliseconds: Long) {
        val eventInfo : MutableMap<String, String?> = mutableMapOf()
        addNetworkInfo(eventInfo, adNetwork)
        // The token error's string form follows the prefix; a null errorMessage on the next line
        // is dropped by the filter.
        eventInfo["ERROR_TYPE"] = "HEADER_BIDDING_TOKEN_ERROR_$hbError"
        eventInfo["ERROR_MESSAGE"] = errorMessage

        // The init state's enum name records the adapter's initialization state at the time of the
        // token call.
        eventInfo["ADAPTER_INITIALIZATION_STATE"] = adapterInitializationState.name

        val eventValues : MutableMap<String, Int> = mutableMapOf()
        eventValues["TOKEN_OPERATION_TIME_ELAPSED_IN_MILLISECONDS"] = timeElapsedInMilliseconds.toInt()

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_GET_HB_TOKEN_FAILED, opportunityId, null, eventInfo, eventValues)

    }
    override fun reportWaterfallTotalDepth(adUnitId: String?, eventId: String?, adId: String?, waterfallId: String?, totalLength: Int) {
        val eventInfo : MutableMap<String, String?> = mutableMapOf()
        // A null waterfallId is dropped, leaving just the length value.
        eventInfo.put("WATERFALL_ID", waterfallId)


        val eventValues: MutableMap<String, Int> = mutableMapOf()
        eventValues.put("WATERFALL_TOTAL_LENGTH", totalLength)

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_WATERFALL_TOTAL_DEPTH, eventId, adId, eventInfo, eventValues)
    }

    override fun reportWaterfallLoadedDepth(adUnitId: String?, eventId: String?, adId: String?, waterfallId: String?, totalLength: Int, loadedDepth: Int) {
        val eventInfo : MutableMap<String, String?> = mutableMapOf()
        eventInfo.put("WATERFALL_ID", waterfallId)

        val eventValues: MutableMap<String, Int> = mutableMapOf()
        eventValues.put("WATERFALL_TOTAL_LENGTH", totalLength)
        // Both the total length and the loaded depth are sent, so the two can be compared within
        // one event.
        eventValues.put("WATERFALL_LOADED_DEPTH", loadedDepth)

        sendDiagnosticEvent(adUnitId, EventType.EVENT_TYPE_WATERFALL_LOADED_DEPTH, eventId, adId, eventInfo, eventValues)
    }

    /**
     * eventId fills the ad unit id slot and adId the event id slot; the message is only added when
     * non-null.
     */
    override fun reportSdkInitFailed(eventId: String?, adId: String?, errorMessage: String?) {
        val eventInfo: MutableMap<String, String?> = mutableMapOf()
        errorMessage?.let {
            eventInfo["ERROR_MESSAGE"] = errorMessage
        }
        sendDiagnosticEvent(eventId, EventType.EVENT_TYPE_FAILED_TO_INITIALIZE_SDK, adId, null, eventInfo, null)
    }

    override fun reportAdapterInitSuccess(eventId: String?, opportunityId: String?, network: AdNetwork?, adapterParameters: Map<String, String>?, initTimeElapsedInMilliseconds: Long) {
        val eventInfo : MutableMap<String, String?> = mutableMapOf()
        addNetworkInfo(eventInfo, network)

        // Adapter parameters use the same ADAPTER_PARAMETER prefix as reportAdapterInitCalled, so
        // keys line up between the called, success and failed events.
        adapterParameters?.let {
            addAdapterParameters(eventInfo, "ADAPTER_PARAMETER", it)
        }

        val eventValues : MutableMap<String, Int> = mutableMapOf()
        // Stored as given after toInt, with no elapsedSince call.
        eventValues["SDK_INIT_TIME_MS"] = initTimeElapsedInMilliseconds.toInt()
        sendDiagnosticEvent(eventId, EventType.EVENT_TYPE_ADAPTER_INIT_SUCCESS, opportunityId, null, eventInfo, eventValues)
    }

    override fun reportAdapterInitFailed(eventId: String?, opportunityId: String?, network: AdNetwork?, adapterParameters: Map<String, String>?, initTimeElapsedInMilliseconds: Long, errorMessage: String?, error: AdapterInitializationError?) {
        val eventInfo : MutableMap<String, String?> = mutableMapOf()
        // error must be non-null; the !! throws NullPointerException before any event is built.
        eventInfo["ADAPTER_INITIALIZATION_ERROR"] = error!!.toString()
        addNetworkInfo(eventInfo, network)
        adapterParameters?.let {
            addAdapterParameters(eventInfo, "ADAPTER_PARAMETER", it)
        }

        errorMessage?.let {
            eventInfo["ERROR_MESSAGE"] = errorMessage
        }

        val eventValues : MutableMap<String, Int> = mutableMapOf()
        eventValues["SDK_INIT_TIME_MS"] = initTimeElapsedInMilliseconds.toInt()
        sendDiagnosticEvent(eventId, EventType.EVENT_TYPE_ADAPTER_INIT_FAILED, opportunityId, null, eventInfo, eventValues)
    }

    companion object {
        /**
         * Fallback for a missing header bidding token and for the banner-destroyed line item id,
         * so those fields are never left null or filtered out.
         */
        private const val DefaultUUID = "00000000-0000-0000-0000-000000000000"
    }
}
