package com.unity3d.mediation.instantiationservice;

import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The mediation backend's instantiation service.
 */
public interface InstantiationServiceClient {
    /**
     * Asks for the SDK's initialization.
     *
     * @param mediationId    The app's mediation (game) id.
     * @param installationId The app's installation id.
     * @param consents       The consents the app gave.
     * @return The adapters to initialize, the host names and the SDK configuration.
     * @throws IOException when the service can't be reached, answers an error or an unreadable body.
     */
    Sdk.InitializationResponse requestInitialization(String mediationId, String installationId,
                                                     Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents)
            throws IOException;

    /**
     * Asks for an ad unit's configuration.
     *
     * @param mediationId         The app's mediation (game) id.
     * @param adUnitId            The ad unit.
     * @param installationId      The app's installation id.
     * @param adNetworkPlacements The header-bidding tokens of this load.
     * @param sessionId           The app session.
     * @param loadParameters      The app's load parameters; may be null.
     * @param adSessionId         The installation id as the ad passed it on.
     * @return The configuration.
     * @throws IOException when the service can't be reached, answers an error or an unreadable body.
     */
    Sdk.ConfigurationResponse requestAdUnitConfiguration(String mediationId, String adUnitId, String installationId,
                                                         ArrayList<AdNetworkPlacement> adNetworkPlacements,
                                                         String sessionId, Map<String, String> loadParameters,
                                                         String adSessionId) throws IOException;
}
