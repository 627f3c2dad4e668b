package com.unity3d.mediation;

import com.unity3d.mediation.errors.SdkInitializationError;

/**
 * Hears how the SDK's initialization ended.
 */
public interface IInitializationListener {
    /**
     * Called when the SDK initialized.
     */
    void onInitializationComplete();

    /**
     * Called when the SDK failed to initialize.
     *
     * @param errorCode The error.
     * @param msg       What went wrong.
     */
    void onInitializationFailed(SdkInitializationError errorCode, String msg);
}
