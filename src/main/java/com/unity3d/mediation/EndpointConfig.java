package com.unity3d.mediation;

/**
 * Tells the base URL of each backend service.
 */
public interface EndpointConfig {
    /**
     * The backend services.
     */
    enum EndpointType {
        INSTANTIATION,
        TRACKING,
        DIAGNOSTICS,
        S2S
    }

    /**
     * @param type The service.
     * @return Its base URL, or null when not known yet.
     */
    String getEndpoint(EndpointType type);
}
