package com.unity3d.mediation.tracking;

import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;

/**
 * The ids of one waterfall, as its tracking events carry them.
 */
public class WaterfallInfo {
    /**
     * The ad unit configuration the waterfall came from.
     */
    public final Sdk.ConfigurationResponse response;

    /**
     * @param response The ad unit configuration the waterfall came from.
     */
    public WaterfallInfo(Sdk.ConfigurationResponse response) {
        this.response = response;
    }

    /** @return The configuration request's id. */
    public String getRequestId() {
        return response.getRequestId();
    }

    /** @return The load's id. */
    public String getLoadId() {
        return response.getLoadId();
    }

    /** @return The waterfall's id. */
    public String getWaterfallId() {
        return response.getWaterfallId();
    }

    /** @return The A/B variant's id. */
    public String getAbVariantId() {
        return response.getAbVariantId();
    }

    /** @return The configuration's instance id. */
    public String instanceId() {
        return response.getInstanceId();
    }
}
