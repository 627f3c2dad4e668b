package com.unity3d.mediation;

import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.waterfallservice.WaterfallRequest;

/**
 * Turns an ad unit's configuration into the waterfall to load.
 */
public class ConfigurationConverter {
    /**
     * The configuration.
     */
    public final Sdk.ConfigurationResponse response;

    /**
     * @param response The ad unit's configuration.
     */
    public ConfigurationConverter(Sdk.ConfigurationResponse response) {
        this.response = response;
    }

    /**
     * @return The waterfall: the configuration's line items, in order.
     */
    public WaterfallRequest convert() {
        return new WaterfallRequest(response.getLineItemsList());
    }
}
