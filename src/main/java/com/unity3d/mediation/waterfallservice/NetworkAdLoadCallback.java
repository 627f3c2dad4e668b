package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;

/**
 * Hears how an ad network's load ended.
 *
 * @param <A> The adapter's ad type.
 */
public interface NetworkAdLoadCallback<A> {
    /**
     * @param ad The loaded ad.
     */
    void onLoaded(A ad);

    /**
     * @param error   The error.
     * @param message What went wrong.
     */
    void onLoadFailed(AdapterLoadError error, String message);
}
