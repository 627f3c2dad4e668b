package com.unity3d.mediation.errors;

/**
 * Why the SDK failed to initialize.
 */
public enum SdkInitializationError {
    /** The backend could not be reached or answered an error. */
    NETWORK_ERROR
}
