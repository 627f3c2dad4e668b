package com.unity3d.mediation.mediationadapter.errors;

/**
 * The errors that tell the reasons an adapter failed to load an ad.
 */
public enum AdapterLoadError {
    NO_FILL,
    NETWORK_ERROR,
    AD_NETWORK_ERROR,
    UNKNOWN
}
