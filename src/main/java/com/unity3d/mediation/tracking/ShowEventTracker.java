package com.unity3d.mediation.tracking;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums.UsageType;
import com.unity3d.mediation.mediationadapter.AdNetwork;

/**
 * Sends the tracking events of the initialization, the ad units, the waterfalls and the line items.
 */
public interface ShowEventTracker {
    /** Sends the LoadCalled event. */
    void onLoadCalled(String gameId,
            String adUnitId,
            String adm,
            String adSessionId);

    /** Sends the ShowCalled event. */
    void onShowCalled(String gameId,
            String adUnitId,
            String adm,
            String adSessionId);

    /** Sends the InitializeCalled event. */
    void onInitializeCalled(String gameId,
            String adSessionId);

    /** Sends the InitializeSucceeded event. */
    void onInitializeSucceeded(String gameId,
            String adSessionId);

    /** Sends the InitializeFailed event. */
    void onInitializeFailed(String gameId,
            String adSessionId);

    /** Sends the ConfigurationRequested event. */
    void onConfigurationRequested(String gameId,
            String adUnitId,
            String adm,
            String adSessionId);

    /** Sends the ConfigurationRequestSucceeded event. */
    void onConfigurationRequestSucceeded(String gameId,
            String adUnitId,
            String adm,
            String adSessionId);

    /** Sends the ConfigurationRequestFailed event. */
    void onConfigurationRequestFailed(String gameId,
            String adUnitId,
            String adm,
            String adSessionId);

    /** Sends the WaterfallAdRequestFailed event. */
    void onWaterfallAdRequestFailed(WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            String adSessionId,
            int errorCode);

    /** Sends the WaterfallAdRequested event. */
    void onWaterfallAdRequested(WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemAdReceived event. */
    void onLineItemAdReceived(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemAdRequested event. */
    void onLineItemAdRequested(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemAdRequestFailed event. */
    void onLineItemAdRequestFailed(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemImpression event. */
    void onLineItemImpression(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemAdShown event. */
    void onLineItemAdShown(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemClick event. */
    void onLineItemClick(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemRewardCallback event. */
    void onLineItemRewardCallback(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);

    /** Sends the LineItemComplete event. */
    void onLineItemComplete(String lineItemId,
            AdNetwork adNetwork,
            WaterfallInfo waterfallInfo,
            String gameId,
            String adUnitId,
            String adm,
            UsageType usageType,
            String adSessionId,
            int errorCode);
}
