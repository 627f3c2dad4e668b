package com.unity3d.mediation;

/**
 * Holds the application context.
 */
public interface ContextHolder {
}
