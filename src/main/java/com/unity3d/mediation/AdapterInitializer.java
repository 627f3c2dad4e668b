package com.unity3d.mediation;

import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.IMediationInitializationAdapter;
import com.unity3d.mediation.mediationadapter.errors.AdapterInitializationError;
import com.unity3d.mediation.tracking.AdEventTracker;

import java.util.Map;

/**
 * Manages a single SDK initialization.
 */
public class AdapterInitializer {

    public final AdEventTracker tracker;
    public final String sessionId;
    public final TimeoutConfig adapterRegistry;

    /**
     * Initializes a new instance of this SDK initializer.
     *
     * @param sessionId The SDK session ID.
     * @param adTracker The tracker that receives adapter initialization events.
     * @param adapterRegistry The registry that header bidder adapters are added to.
     */
    public AdapterInitializer(String sessionId,
                              AdEventTracker adTracker,
                              TimeoutConfig adapterRegistry) {
        this.tracker = adTracker;
        this.sessionId = sessionId;
        this.adapterRegistry = adapterRegistry;
    }

    /**
     * Initialize a single adapter.
     *
     * @param adapterClass The adapter tuple information.
     * @param adapter The adapter initialization wrapper to be used for initialization.
     * @param config      The SDK configuration received from Unity Mediation.
     */
    public void initializeAdapter(Sdk.InitializationResponse.AdapterClass adapterClass,
                                   AdapterWrapperInterface adapter, Map<String, String> config) {
        // Map the ad network name to an AdNetwork so the callbacks can use it.
        AdNetwork adNetwork = AdSessionIds.toAdNetwork(adapterClass.getAdnetworkName());

        // When no adapter exists for the network, only a not-found event is reported. No
        // init-called event, registration or callback follows.
        if (adapter == null) {
            Logger.info("Initialization adapter for the following SDK does not exist: " +
                    adapterClass.getAdnetworkName().name() + ".");
            tracker.reportAdapterNotFound(sessionId, IMediationInitializationAdapter.class,
                    "00000000-0000-0000-0000-000000000000", null, adNetwork);
            return;
        }

        // This is reported before registration and initialize, so the init-called event always
        // precedes any success or failure the callback reports.
        this.tracker.reportAdapterInitCalled(sessionId,
                "00000000-0000-0000-0000-000000000000",
                adNetwork, config, adapterClass.getUsageType());

        // Register bidder adapters with the timeout config.
        if (adapterClass.getUsageType() ==
                Enums.UsageType.HEADER_BIDDING_USAGE_TYPE) {
            // Only header-bidding adapters are registered. They are keyed by the network name the
            // adapter itself reports, not the name in adapterClass.
            this.adapterRegistry.registerAdapter(adapter.getAdNetworkName().name(), adapter);
        }

        AdapterInitializationCallback callback = new AdapterInitializationCallback(sessionId,
                config, adapter, this.tracker);

        // A throw from initialize marks the adapter FAILED and is reported through the same
        // callback as an UNKNOWN failure, so callers see a single failure path. The message passed
        // on may be null.
        try {
            ((AdapterWrapper) adapter).initialize(callback, config);
        } catch (Throwable e) {
            ((AdapterWrapper) adapter).state.set(AdapterInitState.FAILED);
            callback.onFailed(AdapterInitializationError.UNKNOWN, e.getMessage());
        }
    }
}
