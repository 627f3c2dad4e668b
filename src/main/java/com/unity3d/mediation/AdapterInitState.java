package com.unity3d.mediation;

/**
 * The initialization state of an adapter.
 */
public enum AdapterInitState {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZED,
    FAILED
}
