/*
 * Turns ad lifecycle callbacks into protobuf tracking events and posts them over HTTP. Each
 * ShowEventTracker override picks an action constant and delegates to one of four send methods: ad
 * unit, initialization, waterfall or line item. Each send method builds its event with a fresh
 * random event id, the current session ids, the instance id and the SDK version. It then derives a
 * URL from the tracking hostname and hands a serialize-and-send block, plus a result callback, to
 * the RetryManager. Send exceptions and unsuccessful HTTP responses are forwarded to the failure
 * reporter, and each response received is closed after it is inspected.
 */
package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.EndpointConfig;
import com.unity3d.mediation.HostnameStore;
import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider;
import com.unity3d.mediation.instantiationservice.InstanceInfo;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums.UsageType;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.retrymanager.RetryManager;
import com.unity3d.mediation.tracking.v2.proto.AD_UNIT_ACTION;
import com.unity3d.mediation.tracking.v2.proto.INITIALIZATION_ACTION;
import com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION;
import com.unity3d.mediation.tracking.v2.proto.TrackingEvents.AdUnitEvent;
import com.unity3d.mediation.tracking.v2.proto.TrackingEvents.InitializationEvent;
import com.unity3d.mediation.tracking.v2.proto.TrackingEvents.LineItemEvent;
import com.unity3d.mediation.tracking.v2.proto.TrackingEvents.WaterfallEvent;
import com.unity3d.mediation.tracking.v2.proto.TrackingEvents;
import com.unity3d.mediation.tracking.v2.proto.TrackingUsageType;
import com.unity3d.mediation.tracking.v2.proto.WATERFALL_ACTION;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Response;

import static com.unity3d.mediation.EndpointConfig.EndpointType.TRACKING;
import static com.unity3d.mediation.mediationadapter.AdNetwork.UNKNOWN;
import static com.unity3d.mediation.retrymanager.RetryManager.CallbackMode.PER_ATTEMPT;
import static com.unity3d.mediation.tracking.v2.proto.AD_UNIT_ACTION.AD_UNIT_ACTION_CONFIGURATION_REQUESTED;
import static com.unity3d.mediation.tracking.v2.proto.AD_UNIT_ACTION.AD_UNIT_ACTION_CONFIGURATION_REQUEST_FAILED;
import static com.unity3d.mediation.tracking.v2.proto.AD_UNIT_ACTION.AD_UNIT_ACTION_CONFIGURATION_REQUEST_SUCCESS;
import static com.unity3d.mediation.tracking.v2.proto.AD_UNIT_ACTION.AD_UNIT_ACTION_LOAD_CALLED;
import static com.unity3d.mediation.tracking.v2.proto.AD_UNIT_ACTION.AD_UNIT_ACTION_SHOW_CALLED;
import static com.unity3d.mediation.tracking.v2.proto.INITIALIZATION_ACTION.INITIALIZATION_ACTION_INITIALIZE_CALLED;
import static com.unity3d.mediation.tracking.v2.proto.INITIALIZATION_ACTION.INITIALIZATION_ACTION_INITIALIZE_FAILED;
import static com.unity3d.mediation.tracking.v2.proto.INITIALIZATION_ACTION.INITIALIZATION_ACTION_INITIALIZE_SUCCESS;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_AD_RECEIVED;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_AD_REQUESTED;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_AD_REQUEST_FAILED;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_AD_SHOWN;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_CLICK;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_COMPLETE;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_IMPRESSION;
import static com.unity3d.mediation.tracking.v2.proto.LINE_ITEM_ACTION.LINE_ITEM_ACTION_REWARD_CALLBACK;
import static com.unity3d.mediation.tracking.v2.proto.Platform.PLATFORM_ANDROID;
import static com.unity3d.mediation.tracking.v2.proto.TrackingUsageType.USAGE_TYPE_UNKNOWN;
import static com.unity3d.mediation.tracking.v2.proto.WATERFALL_ACTION.WATERFALL_ACTION_AD_REQUESTED;
import static com.unity3d.mediation.tracking.v2.proto.WATERFALL_ACTION.WATERFALL_ACTION_AD_REQUEST_FAILED;
import static java.util.Objects.nonNull;

/**
 * Holds no mutable state of its own, only the final references given to the constructor, so the
 * callbacks can arrive in any order. Session ids are read from AdSessionIds.current() each time an
 * event is built, not cached.
 */
public class TrackingClient implements ShowEventTracker
{
    /**
     * Only read in getBaseUrl, which casts it to HostnameStore, so the object passed in must also
     * be a HostnameStore.
     */
    public final EndpointConfig m_EndpointConfig;
    /**
     * Supplies the instanceId stamped on every event of all four kinds.
     */
    public final InstanceInfo m_InstanceInfo;
    /**
     * Performs the actual transmission of the serialized bytes to a URL and reports the outcome
     * through an EventCallback.
     */
    public final EventSender m_EventSender;
    /**
     * Receives every send failure and unsuccessful response, together with the URL and whatever
     * ids the event family has.
     */
    public final AdEventTracker m_FailureReporter;
    /**
     * Supplies the SDK version set on every event.
     */
    public final DeviceInfoProvider m_DeviceInfo;
    public final RetryManager m_RetryManager;

    /**
     * Stores references only, with no null checks or copies; all work happens later in the send
     * methods.
     */
    public TrackingClient(
        @NonNull EndpointConfig endpointConfig,
        @NonNull InstanceInfo instanceInfo,
        @NonNull EventSender eventSender,
        @NonNull AdEventTracker failureReporter,
        @NonNull DeviceInfoProvider deviceInfo,
        RetryManager retryManager
    )
    {
        m_EndpointConfig = endpointConfig;
        m_InstanceInfo = instanceInfo;
        m_EventSender = eventSender;
        m_FailureReporter = failureReporter;
        m_DeviceInfo = deviceInfo;
        m_RetryManager = retryManager;
    }

    /**
     * The ad-unit callbacks differ only in the AD_UNIT_ACTION they pass; a null adm or adSessionId
     * is simply left unset on the event.
     */
    @Override
    public void onLoadCalled(
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @Nullable final String adm,
        @Nullable final String adSessionId)
    {
        sendAdUnitEvent(gameId,
            adUnitId,
            AD_UNIT_ACTION_LOAD_CALLED,
            adm,
            adSessionId);
    }

    /**
     * Same path as onLoadCalled, tagged with the show action instead.
     */
    @Override
    public void onShowCalled(
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @Nullable final String adm,
        @Nullable final String adSessionId)
    {
        sendAdUnitEvent(gameId,
            adUnitId,
            AD_UNIT_ACTION_SHOW_CALLED,
            adm,
            adSessionId);
    }

    /**
     * Initialization events carry no ad unit, adm or waterfall data, only the game id and an
     * optional ad session id.
     */
    @Override
    public void onInitializeCalled(
        @NonNull final String gameId,
        @Nullable final String adSessionId)
    {
        sendInitializationEvent(gameId,
            INITIALIZATION_ACTION_INITIALIZE_CALLED,
            adSessionId);
    }

    @Override
    public void onInitializeSucceeded(
        @NonNull final String gameId,
        @Nullable final String adSessionId)
    {
        sendInitializationEvent(gameId,
            INITIALIZATION_ACTION_INITIALIZE_SUCCESS,
            adSessionId);
    }

    @Override
    public void onInitializeFailed(
        @NonNull final String gameId,
        @Nullable final String adSessionId)
    {
        sendInitializationEvent(gameId,
            INITIALIZATION_ACTION_INITIALIZE_FAILED,
            adSessionId);
    }

    /**
     * The three configuration callbacks trace a request's lifecycle (requested, succeeded, failed)
     * through the same ad-unit event path.
     */
    @Override
    public void onConfigurationRequested(
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @Nullable final String adm,
        @Nullable final String adSessionId)
    {
        sendAdUnitEvent(gameId,
            adUnitId,
            AD_UNIT_ACTION_CONFIGURATION_REQUESTED,
            adm,
            adSessionId);
    }

    @Override
    public void onConfigurationRequestSucceeded(
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @Nullable final String adm,
        @Nullable final String adSessionId)
    {
        sendAdUnitEvent(gameId,
            adUnitId,
            AD_UNIT_ACTION_CONFIGURATION_REQUEST_SUCCESS,
            adm,
            adSessionId);
    }

    @Override
    public void onConfigurationRequestFailed(
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @Nullable final String adm,
        @Nullable final String adSessionId)
    {
        sendAdUnitEvent(gameId,
            adUnitId,
            AD_UNIT_ACTION_CONFIGURATION_REQUEST_FAILED,
            adm,
            adSessionId);
    }

    /**
     * adm is required here because sendWaterfallEvent sets it unconditionally on the builder, and
     * errorCode is forwarded unchanged.
     */
    @Override
    public void onWaterfallAdRequestFailed(
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendWaterfallEvent(WATERFALL_ACTION_AD_REQUEST_FAILED,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            adSessionId,
            errorCode);
    }

    /**
     * The requested action still carries whatever errorCode the caller passes, since the waterfall
     * path sets it for every action.
     */
    @Override
    public void onWaterfallAdRequested(
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendWaterfallEvent(WATERFALL_ACTION_AD_REQUESTED,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            adSessionId,
            errorCode);
    }

    /**
     * The eight line-item callbacks differ only in their LINE_ITEM_ACTION; each converts a
     * possibly null adNetwork to a name first, so a null network is recorded as "UNKNOWN".
     */
    @Override
    public void onLineItemAdReceived(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_AD_RECEIVED,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Same line-item path, tagged as the request being issued.
     */
    @Override
    public void onLineItemAdRequested(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_AD_REQUESTED,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Same line-item path, tagged as a failed request; the caller's errorCode is what
     * distinguishes failures.
     */
    @Override
    public void onLineItemAdRequestFailed(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_AD_REQUEST_FAILED,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Same line-item path, tagged as an impression.
     */
    @Override
    public void onLineItemImpression(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_IMPRESSION,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Same line-item path, tagged as the ad being shown.
     */
    @Override
    public void onLineItemAdShown(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_AD_SHOWN,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Same line-item path, tagged as a click.
     */
    @Override
    public void onLineItemClick(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_CLICK,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Same line-item path, tagged as the reward callback.
     */
    @Override
    public void onLineItemRewardCallback(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_REWARD_CALLBACK,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Same line-item path, tagged as completion.
     */
    @Override
    public void onLineItemComplete(
        @NonNull final String lineItemId,
        @Nullable final AdNetwork adNetwork,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        sendLineItemEvent(lineItemId,
            adNetworkName(adNetwork),
            LINE_ITEM_ACTION_COMPLETE,
            waterfallInfo,
            gameId,
            adUnitId,
            adm,
            usageType,
            adSessionId,
            errorCode);
    }

    /**
     * Looked up afresh on every send, so a hostname stored after construction is picked up by the
     * next event.
     */
    public final String getBaseUrl()
    {
        // The cast throws ClassCastException if the configured EndpointConfig is not a
        // HostnameStore.
        String baseUrl = ((HostnameStore) m_EndpointConfig).hostnames.get(TRACKING);
        // With no TRACKING hostname stored, the base is empty and the URL degrades to a bare path,
        // for example "/api/v1/adunitevent".
        return baseUrl == null ? "" : baseUrl;
    }

    /**
     * A null network maps to the name of AdNetwork.UNKNOWN, otherwise the enum constant's own
     * name, so the event always gets a non-null string.
     */
    public static String adNetworkName(@Nullable AdNetwork adNetwork)
    {
        return adNetwork == null ? UNKNOWN.name() : adNetwork.name();
    }

    /**
     * Builds the waterfall event from waterfallInfo's load, request, waterfall and A/B variant
     * ids, then sends it through the retry manager. adm must be non-null, because protobuf builder
     * setters throw NullPointerException on null.
     */
    public final void sendWaterfallEvent(
        @NonNull final WATERFALL_ACTION event,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        final String baseUrl = getBaseUrl();
        final String url = baseUrl + "/api/v1/waterfallevent";
        // Captured once for the log lines, while the failure callbacks call getRequestId() again
        // when they run.
        String requestId = waterfallInfo.getRequestId();

        // The event id is generated once here, before any send, so every invocation of the block
        // below serializes the same event id.
        TrackingEvents.WaterfallEvent.Builder builder = TrackingEvents.WaterfallEvent.newBuilder()
            .setPlatform(PLATFORM_ANDROID)
            .setSessionIds(AdSessionIds.current())
            .setEventId(UUID.randomUUID().toString())
            .setInstanceId(m_InstanceInfo.instanceId)
            .setGameId(gameId)
            .setAdUnitId(adUnitId)
            .setAction(event)
            .setLoadId(waterfallInfo.getLoadId())
            .setRequestId(requestId)
            .setWaterfallId(waterfallInfo.getWaterfallId())
            .setSdkVersion(m_DeviceInfo.getSdkVersion())
            .setAdm(adm)
            .setAbVariantId(waterfallInfo.getAbVariantId())
            .setErrorCode(errorCode);
        // Only the optional ad session id is guarded, because setting null on a protobuf builder
        // throws.
        if (nonNull(adSessionId))
        {
            builder.setAdSessionId(adSessionId);
        }

        // Serialization happens inside the block, so each invocation by the retry manager builds
        // fresh bytes from the same captured builder and passes the retry manager's callback
        // straight to the sender.
        Function1<EventSender.EventCallback, Unit> block = eventCallback ->
        {
            byte[] e = builder.build().toByteArray();
            m_EventSender.send(e, url, eventCallback);
            return Unit.INSTANCE;
        };

        // Combines action and URL, for example "WATERFALL_ACTION_AD_REQUESTED -
        // /api/v1/waterfallevent" when the base URL is empty.
        String fullMetricName = event.name() + " - " + url;

        // Handles both outcomes: an exception means nothing usable came back, while a response may
        // still carry an error status.
        EventSender.EventCallback callback = new EventSender.EventCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                Logger.fine("Failed to send Waterfall Tracking Event: " + requestId + " adUnitId: " + adUnitId + " eventType: " + event.name());
                reportFailure(gameId,
                    adUnitId,
                    waterfallInfo.getRequestId(),
                    url,
                    e);
            }

            @Override
            public void onResponse(Response response)
            {
                Logger.fine("Waterfall Tracking Event: " + requestId + " adUnitId: " + adUnitId + " eventType: " + event.name());
                // OkHttp treats only codes 200 to 299 as successful, so a 404 or a 503 is reported
                // with its code and message.
                if (!response.isSuccessful())
                {
                    reportFailure(gameId,
                        adUnitId,
                        waterfallInfo.getRequestId(),
                        url,
                        response);
                }
                // Closing releases the OkHttp response body and its connection; it runs whether or
                // not the status was successful.
                response.close();
            }
        };

        // Hands over the block, the metric name, the callback and the PER_ATTEMPT mode; this
        // method returns without waiting for the send.
        m_RetryManager.runWithRetries(block, fullMetricName, callback, PER_ATTEMPT);
    }

    /**
     * Sends the app-level initialization event, which has no ad unit or waterfall, so its failure
     * reports pass the fixed all-zero id string for both the ad unit and the request id.
     */
    public final void sendInitializationEvent(
        @NonNull final String gameId,
        @NonNull final INITIALIZATION_ACTION event,
        @Nullable final String adSessionId)
    {
        final String baseUrl = getBaseUrl();
        final String url = baseUrl + "/api/v1/initializationevent";

        // The builder holds only app-level fields; the ad session id is added below when present.
        TrackingEvents.InitializationEvent.Builder builder = TrackingEvents.InitializationEvent.newBuilder()
            .setGameId(gameId)
            .setPlatform(PLATFORM_ANDROID)
            .setAction(event)
            .setEventId(UUID.randomUUID().toString())
            .setSessionIds(AdSessionIds.current())
            .setInstanceId(m_InstanceInfo.instanceId)
            .setSdkVersion(m_DeviceInfo.getSdkVersion());
        if (nonNull(adSessionId))
        {
            builder.setAdSessionId(adSessionId);
        }

        // As in the other send methods, the bytes are rebuilt from the captured builder on each
        // invocation and carry the same event id.
        Function1<EventSender.EventCallback, Unit> block = eventCallback ->
        {
            byte[] e = builder.build().toByteArray();
            m_EventSender.send(e, url, eventCallback);
            return Unit.INSTANCE;
        };

        String fullMetricName = event.name() + " - " + url;

        EventSender.EventCallback callback = new EventSender.EventCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                // Logged at fine level with the game id, since this event family has no ad unit or
                // request to name.
                Logger.fine("Failed to send App Tracking Event with appId: " + gameId + ", eventType: " + event.name());
                reportFailure(gameId,
                    "00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000",
                    url,
                    e);
            }

            @Override
            public void onResponse(Response response)
            {
                Logger.fine("App Tracking Event with appId: " + gameId + ", eventType: " + event.name());
                // Non-2xx responses are reported with their HTTP code and message, then closed
                // below.
                if (!response.isSuccessful())
                {
                    reportFailure(gameId,
                        "00000000-0000-0000-0000-000000000000",
                        "00000000-0000-0000-0000-000000000000",
                        url,
                        response);
                }
                response.close();
            }
        };

        // Metric names here take the form "INITIALIZATION_ACTION_INITIALIZE_CALLED -
        // <base>/api/v1/initializationevent".
        m_RetryManager.runWithRetries(block, fullMetricName, callback, PER_ATTEMPT);
    }

    /**
     * The only send path where adm is optional; with no waterfall data, the request id in failure
     * reports is the fixed all-zero string.
     */
    public final void sendAdUnitEvent(
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final AD_UNIT_ACTION event,
        @Nullable final String adm,
        @Nullable final String adSessionId)
    {
        final String baseUrl = getBaseUrl();
        final String url = baseUrl + "/api/v1/adunitevent";

        TrackingEvents.AdUnitEvent.Builder builder = TrackingEvents.AdUnitEvent.newBuilder()
            .setGameId(gameId)
            .setPlatform(PLATFORM_ANDROID)
            .setAdUnitId(adUnitId)
            .setAction(event)
            .setEventId(UUID.randomUUID().toString())
            .setSessionIds(AdSessionIds.current())
            .setInstanceId(m_InstanceInfo.instanceId)
            .setSdkVersion(m_DeviceInfo.getSdkVersion());
        // adm and adSessionId are each set only when non-null, so an absent value stays unset in
        // the serialized event rather than throwing.
        if (nonNull(adm))
        {
            builder.setAdm(adm);
        }
        if (nonNull(adSessionId))
        {
            builder.setAdSessionId(adSessionId);
        }

        // Serializes on each invocation and passes the retry manager's callback straight to the
        // sender.
        Function1<EventSender.EventCallback, Unit> block = eventCallback ->
        {
            byte[] e = builder.build().toByteArray();
            m_EventSender.send(e, url, eventCallback);
            return Unit.INSTANCE;
        };

        String fullMetricName = event.name() + " - " + url;

        EventSender.EventCallback callback = new EventSender.EventCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                // The log carries the ad unit id and action name, which are enough to find the
                // failing call.
                Logger.fine("Failed to send Ad Unit Tracking Event with adUnitId: " + adUnitId + ", eventType: " + event.name());
                reportFailure(gameId,
                    adUnitId,
                    "00000000-0000-0000-0000-000000000000",
                    url,
                    e);
            }

            @Override
            public void onResponse(Response response)
            {
                Logger.fine("Ad Unit Tracking Event with adUnitId: " + adUnitId + ", eventType: " + event.name());
                // A failing status is reported before the response is closed, so the reporter
                // reads the message and code from an open response.
                if (!response.isSuccessful())
                {
                    reportFailure(gameId,
                        adUnitId,
                        "00000000-0000-0000-0000-000000000000",
                        url,
                        response);
                }
                response.close();
            }
        };

        // Metric names here take the form "AD_UNIT_ACTION_LOAD_CALLED -
        // <base>/api/v1/adunitevent".
        m_RetryManager.runWithRetries(block, fullMetricName, callback, PER_ATTEMPT);
    }

    /**
     * The most detailed event: it adds the line item id, network name and usage type to the
     * waterfall fields. adNetworkId is expected to be a name such as the one adNetworkName
     * returns, and adm must be non-null because it is set unconditionally.
     */
    public final void sendLineItemEvent(
        @NonNull final String lineItemId,
        @NonNull final String adNetworkId,
        @NonNull final LINE_ITEM_ACTION event,
        @NonNull final WaterfallInfo waterfallInfo,
        @NonNull final String gameId,
        @NonNull final String adUnitId,
        @NonNull final String adm,
        @NonNull final UsageType usageType,
        @Nullable final String adSessionId,
        final int errorCode)
    {
        final String baseUrl = getBaseUrl();
        final String url = baseUrl + "/api/v1/lineitemevent";

        // Captured once for logging, and also set as the event's request id below.
        String requestId = waterfallInfo.getRequestId();

        // Usage types are matched by ordinal: 1 is traditional, 2 header bidding
        TrackingUsageType protoUsageType = USAGE_TYPE_UNKNOWN;
        // The switch depends on the declaration order of UsageType, so reordering its constants
        // would silently remap them. Any other ordinal, for example 0 or 3, leaves
        // USAGE_TYPE_UNKNOWN.
        switch (usageType.ordinal())
        {
            case 1:
            {
                protoUsageType = TrackingUsageType.USAGE_TYPE_TRADITIONAL;
                break;
            }
            case 2:
            {
                protoUsageType = TrackingUsageType.USAGE_TYPE_HEADER_BIDDER;
                break;
            }
        }

        // usageType is sent as the mapped TrackingUsageType, never as the caller's UsageType value
        // itself.
        TrackingEvents.LineItemEvent.Builder builder = TrackingEvents.LineItemEvent.newBuilder()
            .setPlatform(PLATFORM_ANDROID)
            .setSessionIds(AdSessionIds.current())
            .setEventId(UUID.randomUUID().toString())
            .setInstanceId(m_InstanceInfo.instanceId)
            .setGameId(gameId)
            .setAdUnitId(adUnitId)
            .setLineItemId(lineItemId)
            .setAdNetworkId(adNetworkId)
            .setAction(event)
            .setLoadId(waterfallInfo.getLoadId())
            .setRequestId(requestId)
            .setWaterfallId(waterfallInfo.getWaterfallId())
            .setSdkVersion(m_DeviceInfo.getSdkVersion())
            .setAdm(adm)
            .setUsageType(protoUsageType)
            .setAbVariantId(waterfallInfo.getAbVariantId())
            .setErrorCode(errorCode);
        // Guarded because it is the only nullable value on this path.
        if (nonNull(adSessionId))
        {
            builder.setAdSessionId(adSessionId);
        }

        // Serialization is deferred to each invocation, so the same event id is reused on every
        // send of this event.
        Function1<EventSender.EventCallback, Unit> block = eventCallback ->
        {
            byte[] e = builder.build().toByteArray();
            m_EventSender.send(e, url, eventCallback);
            return Unit.INSTANCE;
        };

        String fullMetricName = event.name() + " - " + url;

        EventSender.EventCallback callback = new EventSender.EventCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                // Logs the request id, ad unit id, network name and action so a failed line-item
                // send can be matched to its waterfall.
                Logger.fine("Failed to send Line Item Tracking Event: " + requestId + " adUnitId: " + adUnitId + " adNetworkId: " + adNetworkId + " eventType: " + event.name());
                reportFailure(gameId,
                    adUnitId,
                    waterfallInfo.getRequestId(),
                    url,
                    e);
            }

            @Override
            public void onResponse(Response response)
            {
                Logger.fine("Line Item Tracking Event: " + requestId + " adUnitId: " + adUnitId + " adNetworkId: " + adNetworkId + " eventType: " + event.name());
                // An unsuccessful status is reported with the waterfall request id, then the
                // response is closed.
                if (!response.isSuccessful())
                {
                    reportFailure(gameId,
                        adUnitId,
                        waterfallInfo.getRequestId(),
                        url,
                        response);
                }
                response.close();
            }
        };

        // Metric names here take the form "LINE_ITEM_ACTION_CLICK - <base>/api/v1/lineitemevent".
        m_RetryManager.runWithRetries(block, fullMetricName, callback, PER_ATTEMPT);
    }

    /**
     * Used for responses that arrived with an unsuccessful status; it forwards the HTTP status
     * message and the real status code, for example 503.
     */
    private void reportFailure(
        @NonNull String gameId,
        @NonNull String adUnitId,
        @NonNull String requestId,
        @NonNull String requestUrl,
        @NonNull Response response)
    {
        m_FailureReporter.reportTrackingHttpError(gameId, adUnitId, requestId,
            requestUrl, response.message(), response.code());
    }

    /**
     * Used when no response arrived: the exception's toString() takes the place of the message,
     * and the code is always 0, which no real HTTP response uses.
     */
    private void reportFailure(
        @NonNull String gameId,
        @NonNull String adUnitId,
        @NonNull String requestId,
        @NonNull String requestUrl,
        @NonNull Exception exception)
    {
        m_FailureReporter.reportTrackingHttpError(gameId, adUnitId, requestId,
            requestUrl, exception.toString(), 0);
    }
}
