package com.unity3d.mediation.mediationadapter.privacy;

/**
 * The data privacy laws that an app can give consent under.
 */
public enum AdapterDataPrivacyLaw {
    GDPR,
    CCPA,
    COPPA
}
