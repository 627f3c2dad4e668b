package com.unity3d.mediation.errors;

/**
 * The show errors that diagnostics report.
 */
public enum AdError {
    /** The ad was not loaded. */
    AD_NOT_LOADED,
    /** The call was not allowed in the ad's state. */
    ACTION_BLOCKED
}
