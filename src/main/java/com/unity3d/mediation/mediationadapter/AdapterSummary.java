package com.unity3d.mediation.mediationadapter;

/**
 * The versions that an adapter reports for itself and for its ad network's SDK.
 */
public class AdapterSummary {
    /**
     * The version of the adapter.
     */
    public final String adapterSDKVersion;

    /**
     * The version of the ad network's SDK that the adapter wraps.
     */
    public final String adNetworkSDKVersion;

    /**
     * Creates a summary.
     *
     * @param adapterSDKVersion   The version of the adapter.
     * @param adNetworkSDKVersion The version of the ad network's SDK.
     */
    public AdapterSummary(String adapterSDKVersion, String adNetworkSDKVersion) {
        this.adapterSDKVersion = adapterSDKVersion;
        this.adNetworkSDKVersion = adNetworkSDKVersion;
    }
}
