package com.unity3d.mediation.mediationadapter.ad;

import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;

/**
 * Hears how an adapter's ad load ended.
 */
public interface IMediationAdLoadListener {
    /**
     * Called when the ad loaded.
     */
    void onLoaded();

    /**
     * Called when the ad failed to load.
     *
     * @param errorCode    The error.
     * @param errorMessage What went wrong.
     */
    void onFailed(AdapterLoadError errorCode, String errorMessage);
}
