package com.unity3d.mediation;

/**
 * The initialization state of the SDK.
 */
public enum InitializationState {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZED
}
