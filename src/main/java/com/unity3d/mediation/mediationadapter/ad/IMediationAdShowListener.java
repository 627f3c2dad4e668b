package com.unity3d.mediation.mediationadapter.ad;

import com.unity3d.mediation.mediationadapter.errors.AdapterShowError;

/**
 * Hears what happens to a full-screen ad that an adapter shows.
 */
public interface IMediationAdShowListener {
    /**
     * Called when the ad is shown.
     */
    void onShown();

    /**
     * Called when the ad records an impression.
     */
    void onImpression();

    /**
     * Called when the user clicks the ad.
     */
    void onClicked();

    /**
     * Called when the ad is closed.
     */
    void onClosed();

    /**
     * Called when the ad failed to show.
     *
     * @param errorCode    The error.
     * @param errorMessage What went wrong.
     */
    void onFailed(AdapterShowError errorCode, String errorMessage);
}
