package com.unity3d.mediation.ad;

import com.unity3d.mediation.errors.ShowError;

/**
 * Hears that an ad could not be shown.
 */
public interface ShowListener {
    /**
     * Called when the ad failed to show.
     *
     * @param error   The error.
     * @param message What went wrong.
     */
    void onFailed(ShowError error, String message);
}
