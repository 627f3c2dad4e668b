package com.unity3d.mediation.errors;

/**
 * Why an ad failed to load.
 */
public enum LoadError {
    /** The backend could not be reached, answered an error, or sent an unusable configuration. */
    NETWORK_ERROR,
    /** Something unexpected went wrong. */
    UNKNOWN,
    /** The ad unit is already loading. */
    AD_UNIT_LOADING,
    /** The ad unit is showing. */
    AD_UNIT_SHOWING,
    /** No line item of the waterfall filled. */
    NO_FILL
}
