package com.unity3d.mediation;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;
import com.unity3d.mediation.mediationadapter.IHeaderBiddingTokenFetchListener;

import java.util.Map;

/**
 * An adapter as the SDK initializes it and asks it for header-bidding tokens.
 */
public interface AdapterWrapperInterface {
    /**
     * Asks the adapter for a header-bidding token, failing with AD_NETWORK_TIMED_OUT after the time given.
     *
     * @param listener          Hears the token or the failure.
     * @param format            The format of the ad to be loaded.
     * @param maxLoadTimeMillis How long to wait.
     */
    void fetchHeaderBiddingToken(IHeaderBiddingTokenFetchListener listener, AdUnitFormat format,
                                 long maxLoadTimeMillis);

    /**
     * @return The adapter's ad network, as the backend names it.
     */
    Enums.AdNetworkName getAdNetworkName();

    /**
     * @return The adapter's initialization state.
     */
    AdapterInitState getState();

    /**
     * @return The parameters the adapter was initialized with.
     */
    Map<String, String> getInitParameters();
}
