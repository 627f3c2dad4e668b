package com.unity3d.mediation.mediationadapter.errors;

/**
 * The errors that tell the reasons an adapter failed to show an ad.
 */
public enum AdapterShowError {
    AD_NOT_LOADED,
    AD_NETWORK_ERROR,
    UNKNOWN
}
