package com.unity3d.mediation.utilities;

import android.app.Activity;

/**
 * Keeps the app's installation id.
 */
public interface InstallationRegistry {
    /**
     * Makes sure that the app's installation id is kept.
     *
     * @param activity The app's activity.
     */
    void register(Activity activity);
}
