package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.mediationadapter.AdNetwork;

/**
 * Creates the loaders of one format's ads, one for each ad network.
 *
 * @param <A> The adapter's ad type.
 */
public interface NetworkAdLoaderFactory<A> {
    /**
     * @param adNetwork The ad network.
     * @return A loader of the network's ads.
     * @throws IllegalArgumentException when no adapter is registered for the network.
     */
    NetworkAdLoader<A> createLoader(AdNetwork adNetwork) throws IllegalArgumentException;

    /**
     * @return The adapter interface the factory looks up.
     */
    Class<?> getAdClass();
}
