/*
 * Fetches an ad unit's configuration from the instantiation service and checks that the response
 * holds the requested ad unit in the requested format. Along the way it reports requested,
 * succeeded and failed tracking events. fetchConfiguration calls requestConfiguration for the
 * network round trip, validates the response, and turns every failure into a MediationException
 * that carries a LoadError.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.AdNetworkPlacement;
import com.unity3d.mediation.instantiationservice.InstantiationServiceClient;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.tracking.ShowEventTracker;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigurationFetcher implements ConfigurationFetcherInterface {

    /**
     * The instantiation client used for contacting the Instantiation Service
     */
    public final InstantiationServiceClient instantiationClient;

    /**
     * The tracking listener
     */
    public final ShowEventTracker trackingListener;

    /**
     * Constructor for the configuration fetcher.
     *
     * @param instantiationClient The client used by the configuration fetcher to make requests.
     * @param trackingListener Receives the configuration request tracking events.
     */
    public ConfigurationFetcher(InstantiationServiceClient instantiationClient, ShowEventTracker trackingListener) {
        this.instantiationClient = instantiationClient;
        this.trackingListener = trackingListener;
    }

    /**
     * Requests the configuration for the ad unit that is to be loaded. Reports request events to the
     * tracking listener and validates the response.
     * @throws MediationException Thrown when the configuration is unable to be fetched or processed.
     */
    @Override
    public Sdk.ConfigurationResponse fetchConfiguration(AdUnitRequest request,
                            String requestId,
                            ArrayList<AdNetworkPlacement> adNetworkPlacements,
                            String installationId) throws MediationException {
        // Connectivity failures and validation failures both surface as
        // ConfigurationRequestException and are reported as NETWORK_ERROR. Any other exception,
        // such as a runtime error while reading the response, becomes UNKNOWN.
        try {
            Sdk.ConfigurationResponse configurationResponse = requestConfiguration(request, adNetworkPlacements, requestId, installationId);
            Logger.finer(configurationResponse.toString());

            Sdk.ConfigurationResponse.AdUnit adUnitConfiguration = configurationResponse.getAdUnit();

            // A response without an ad unit fails here. For it, no succeeded or failed tracking
            // event is sent, only the earlier requested event.
            if (!configurationResponse.hasAdUnit()) {
                throw new ConfigurationRequestException("Requested Ad Unit was not found.");
            }

            // The returned ad unit's format must equal the format in the request. A mismatch is
            // rejected in the same way as a missing ad unit.
            if (!adUnitConfiguration.getAdUnitFormat().equals(request.adUnitFormat)) {
                throw new ConfigurationRequestException("Requested Ad Unit has incorrect format.");
            }

            // The succeeded event is sent only after both checks pass. A null tracker skips every
            // tracking event.
            if (trackingListener != null) {
                trackingListener.onConfigurationRequestSucceeded(request.mediationId, request.adUnitId, requestId, installationId);
            }

            return configurationResponse;
        } catch (ConfigurationRequestException configurationRequestException) {
            // Validation and connectivity failures share this error code, so callers cannot tell
            // them apart by LoadError alone.
            throw new MediationException("Exception raised while retrieving the Ad Unit Configuration: " +
                    configurationRequestException, LoadError.NETWORK_ERROR);
         } catch (Exception exception) {
            throw new MediationException("Unknown error occurred while making load request in ad unit: " +
                    exception, LoadError.UNKNOWN);
        }
    }

    /**
     * Sends the requested tracking event first, then makes the service call. Only an IOException
     * from the call counts as a request failure: it is tracked as failed and wrapped with its
     * message and cause.
     */
    public final Sdk.ConfigurationResponse requestConfiguration(AdUnitRequest request,
                                                       ArrayList<AdNetworkPlacement> adNetworkPlacements,
                                                       String requestId,
                                                       String installationId) throws ConfigurationRequestException{
        try {
            if (trackingListener != null) {
                trackingListener.onConfigurationRequested(request.mediationId, request.adUnitId, requestId, installationId);
            }
            // Both the request's own installation id and the separately passed installationId are
            // forwarded.
            return instantiationClient.requestAdUnitConfiguration(request.mediationId,
                    request.adUnitId,
                    request.installationId,
                    adNetworkPlacements,
                    request.sessionId,
                    request.loadParameters,
                    installationId);
        } catch (IOException e) {
            if (trackingListener != null) {
                trackingListener.onConfigurationRequestFailed(request.mediationId, request.adUnitId, requestId, installationId);
            }
            throw new ConfigurationRequestException("Failed to fetch Ad Unit due to connectivity issues: " + e.getMessage(), e);
        }
    }
}
