package com.unity3d.mediation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the base URL of each backend service. All start from the setting
 * {@value #INSTANTIATION_URL_PROPERTY}, the mediation backend's base URL, so that the events sent
 * before initialization reach it; the initialization response then names each host.
 */
public class HostnameStore implements EndpointConfig {
    /**
     * The system property that names the mediation backend's base URL.
     */
    public static final String INSTANTIATION_URL_PROPERTY = "unity.mediation.instantiation.url";

    /**
     * The base URL of each service.
     */
    public final Map<EndpointType, String> hostnames = new ConcurrentHashMap<>();

    /**
     * Creates the store from the setting.
     */
    public HostnameStore() {
        String baseUrl = System.getProperty(INSTANTIATION_URL_PROPERTY, "");
        for (EndpointType type : EndpointType.values()) {
            hostnames.put(type, baseUrl);
        }
    }

    @Override
    public String getEndpoint(EndpointType type) {
        return hostnames.get(type);
    }
}
