package com.unity3d.mediation.instantiationservice;

import com.unity3d.mediation.mediationadapter.AdNetwork;

/**
 * A header-bidding token that an ad network gave for a load.
 */
public class AdNetworkPlacement {
    /**
     * The ad network.
     */
    public final AdNetwork adNetwork;

    /**
     * Its token.
     */
    public final String token;

    /**
     * @param adNetwork The ad network.
     * @param token     Its token.
     */
    public AdNetworkPlacement(AdNetwork adNetwork, String token) {
        this.adNetwork = adNetwork;
        this.token = token;
    }
}
