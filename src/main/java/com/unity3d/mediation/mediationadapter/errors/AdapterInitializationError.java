package com.unity3d.mediation.mediationadapter.errors;

/**
 * The errors that tell the reasons an adapter failed to initialize.
 */
public enum AdapterInitializationError {
    NETWORK_ERROR,
    UNKNOWN
}
