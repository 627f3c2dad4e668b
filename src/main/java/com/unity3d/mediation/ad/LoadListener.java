package com.unity3d.mediation.ad;

import com.unity3d.mediation.errors.LoadError;

/**
 * Hears how an ad's load ended, on the main thread.
 */
public interface LoadListener {
    /**
     * Called when the ad loaded.
     */
    void onLoaded();

    /**
     * Called when the ad failed to load.
     *
     * @param error   The error.
     * @param message What went wrong.
     */
    void onFailed(LoadError error, String message);
}
