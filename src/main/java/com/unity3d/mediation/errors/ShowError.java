package com.unity3d.mediation.errors;

import com.unity3d.mediation.mediationadapter.errors.AdapterShowError;

/**
 * Why an ad failed to show.
 */
public enum ShowError {
    /** No ad was loaded. */
    AD_NOT_LOADED,
    /** The ad network failed to show the ad. */
    AD_NETWORK_ERROR,
    /** Something unexpected went wrong. */
    UNKNOWN;

    /**
     * Maps an adapter's show error to the error the app receives.
     *
     * @param error The adapter's error.
     * @return The matching show error.
     */
    public static ShowError asShowError(AdapterShowError error) {
        if (error == null) {
            return UNKNOWN;
        }
        switch (error) {
            case AD_NOT_LOADED:
                return AD_NOT_LOADED;
            case AD_NETWORK_ERROR:
                return AD_NETWORK_ERROR;
            default:
                return UNKNOWN;
        }
    }
}
