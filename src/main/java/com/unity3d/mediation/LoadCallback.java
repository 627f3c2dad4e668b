package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.waterfallservice.WaterfallResult;

/**
 * Callback for load events
 * @param <A> The ad type.
 */
public interface LoadCallback<A> {
    /**
     * Called when loading fails.
     * @param errorCode The error code.
     * @param error The error message.
     */
    void onFailed(LoadError errorCode, String error);
    /**
     * Called when loading succeeds.
     * @param ad The ad that was loaded.
     * @param configuration The configuration of the provider the ad was loaded at.
     */
    void onLoaded(A ad, WaterfallResult configuration);
}
