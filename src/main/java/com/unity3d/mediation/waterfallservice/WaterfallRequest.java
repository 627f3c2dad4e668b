package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;

import java.util.List;

/**
 * The waterfall of one load: an ad unit's line items, in the order they are tried.
 */
public class WaterfallRequest {
    /**
     * The line items, in order.
     */
    public final List<Sdk.ConfigurationResponse.LineItem> lineItems;

    /**
     * @param lineItems The line items, in order.
     */
    public WaterfallRequest(List<Sdk.ConfigurationResponse.LineItem> lineItems) {
        this.lineItems = lineItems;
    }
}
