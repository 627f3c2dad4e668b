package com.unity3d.mediation;

/**
 * The SDK's entry point.
 */
public final class UnityMediation {

    private UnityMediation() {
    }

    /**
     * Initializes the SDK: creates its services once and starts the initialization.
     *
     * @param configuration The app's initialization configuration.
     */
    public static synchronized void initialize(InitializationConfiguration configuration) {
        // The container is created only on the first call, and later calls reuse it with its first
        // context. Synchronization keeps two threads from creating two containers.
        if (ServiceContainer.INSTANCE == null) {
            ServiceContainer.INSTANCE = new ServiceContainer(configuration.context);
        }
        ServiceContainer.INSTANCE.getInitializationService().initialize(configuration);
    }
}
