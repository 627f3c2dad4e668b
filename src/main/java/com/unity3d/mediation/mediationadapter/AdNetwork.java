package com.unity3d.mediation.mediationadapter;

/**
 * The ad networks that adapters can be registered for.
 */
public enum AdNetwork {
    ADMOB,
    UNITY,
    FACEBOOK,
    IRONSOURCE,
    VUNGLE,
    MOPUB,
    ADCOLONY,
    APPLOVIN,
    MINTEGRAL,
    SNAPCHAT,
    UNKNOWN
}
