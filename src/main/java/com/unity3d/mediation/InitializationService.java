package com.unity3d.mediation;

/**
 * Initializes the SDK and tells who asks whether it is initialized.
 */
public interface InitializationService {
    /**
     * Initializes the SDK.
     *
     * @param config The app's initialization configuration.
     */
    void initialize(InitializationConfiguration config);

    /**
     * Adds a listener that hears the end of the initialization, at once when it has already succeeded.
     *
     * @param listener The listener.
     */
    void addListener(IInitializationListener listener);

    /**
     * @return The initialization state.
     */
    InitializationState getState();

    /**
     * @return The app's mediation (game) id.
     */
    String getMediationId();

    /**
     * @return The app's installation id.
     */
    String getInstallationId();
}
