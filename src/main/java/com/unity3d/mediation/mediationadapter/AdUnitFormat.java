package com.unity3d.mediation.mediationadapter;

/**
 * The ad unit formats as the adapters see them.
 */
public enum AdUnitFormat {
    UNKNOWN,
    BANNER,
    INTERSTITIAL,
    REWARDED
}
