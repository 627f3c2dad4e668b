package com.unity3d.mediation;

/**
 * The state of an ad.
 */
public enum AdState {
    UNLOADED,
    LOADING,
    LOADED,
    SHOWING
}
