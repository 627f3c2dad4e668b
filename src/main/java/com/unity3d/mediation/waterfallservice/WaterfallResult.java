package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;

/**
 * The line item that filled a waterfall.
 */
public class WaterfallResult {
    /** The line item. */
    public final String lineItemId;
    /** The ad network placement. */
    public final String placementId;
    /** The ad source. */
    public final String adSourceId;
    /** The ad network. */
    public final AdNetwork adNetwork;
    /** The line item's usage type. */
    public final Enums.UsageType usageType;
    /** The line item's usage type, as impressions name the source type. */
    public final Enums.UsageType sourceType;
    /** The format of the ad. */
    public final AdUnitFormat adType;
    /** How long the line item took to load, in nanoseconds. */
    public final long latencyNanos;

    /**
     * @param lineItem     The line item that filled.
     * @param adType       The format of the ad.
     * @param latencyNanos How long it took to load, in nanoseconds.
     */
    public WaterfallResult(Sdk.ConfigurationResponse.LineItem lineItem, AdUnitFormat adType, long latencyNanos) {
        this.lineItemId = lineItem.getLineItemId();
        this.placementId = lineItem.getPlacementId();
        this.adSourceId = lineItem.getAdSourceId();
        this.adNetwork = AdSessionIds.toAdNetwork(lineItem.getAdNetworkName());
        this.usageType = lineItem.getUsageType();
        this.sourceType = lineItem.getUsageType();
        this.adType = adType;
        this.latencyNanos = latencyNanos;
    }
}
