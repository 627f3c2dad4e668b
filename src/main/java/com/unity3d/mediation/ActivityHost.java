package com.unity3d.mediation;

/**
 * Something that knows the app's activities.
 */
public interface ActivityHost {
}
