package com.unity3d.mediation.mediationadapter;

import com.unity3d.mediation.mediationadapter.errors.AdapterInitializationError;

/**
 * Hears how an adapter's initialization ended.
 */
public interface IMediationInitializationListener {
    /**
     * Called when the adapter initialized.
     */
    void onInitialized();

    /**
     * Called when the adapter failed to initialize.
     *
     * @param errorCode    The error.
     * @param errorMessage What went wrong.
     */
    void onFailed(AdapterInitializationError errorCode, String errorMessage);
}
