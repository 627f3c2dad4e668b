package com.unity3d.mediation;

import com.unity3d.mediation.instantiationservice.AdNetworkPlacement;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;

import java.util.ArrayList;

/**
 * Keeps the header-bidding adapters and the token timeout, and fetches tokens for a load.
 */
public interface TimeoutConfig {
    /**
     * Fetches a token from each registered header-bidding adapter, waiting at most the token timeout.
     *
     * @param sessionId The mediation id.
     * @param adUnitId  The ad unit being loaded.
     * @param format    Its format.
     * @return One placement for each token received.
     */
    ArrayList<AdNetworkPlacement> getInstantiationEntries(String sessionId, String adUnitId, AdUnitFormat format);

    /**
     * Registers a header-bidding adapter.
     *
     * @param name    The adapter's network name.
     * @param adapter The adapter.
     */
    void registerAdapter(String name, AdapterWrapperInterface adapter);

    /**
     * Sets how long a token fetch may take.
     *
     * @param timeoutMillis The timeout in milliseconds.
     */
    void setHeaderBiddingTokenFetchTimeout(long timeoutMillis);
}
