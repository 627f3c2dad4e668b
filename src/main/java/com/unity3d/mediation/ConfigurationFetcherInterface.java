package com.unity3d.mediation;

import com.unity3d.mediation.instantiationservice.AdNetworkPlacement;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;

import java.util.ArrayList;

/**
 * Fetches an ad unit's configuration.
 */
public interface ConfigurationFetcherInterface {
    /**
     * Requests the ad unit's configuration and checks it.
     *
     * @param request             The ad unit request.
     * @param requestId           The load attempt id.
     * @param adNetworkPlacements The header-bidding tokens of this load.
     * @param installationId      The installation id.
     * @return The configuration.
     * @throws MediationException when it can't be had or is unusable.
     */
    Sdk.ConfigurationResponse fetchConfiguration(AdUnitRequest request,
                                                 String requestId,
                                                 ArrayList<AdNetworkPlacement> adNetworkPlacements,
                                                 String installationId) throws MediationException;
}
