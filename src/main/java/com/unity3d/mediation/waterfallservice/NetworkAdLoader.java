package com.unity3d.mediation.waterfallservice;

import java.util.Map;

/**
 * Loads an ad of one ad network.
 *
 * @param <A> The adapter's ad type.
 */
public interface NetworkAdLoader<A> {
    /**
     * Loads an ad.
     *
     * @param callback          Hears how the load ended.
     * @param networkParameters The line item's parameters.
     */
    void load(NetworkAdLoadCallback<A> callback, Map<String, String> networkParameters);
}
