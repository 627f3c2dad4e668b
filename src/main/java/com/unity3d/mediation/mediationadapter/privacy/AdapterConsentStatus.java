package com.unity3d.mediation.mediationadapter.privacy;

/**
 * The consent that an app gave under a data privacy law.
 */
public enum AdapterConsentStatus {
    NOT_DETERMINED,
    GRANTED,
    DENIED
}
