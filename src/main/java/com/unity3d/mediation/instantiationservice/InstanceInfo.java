package com.unity3d.mediation.instantiationservice;

import java.util.UUID;

/**
 * This SDK instance.
 */
public class InstanceInfo {
    /**
     * The instance's id, one for each SDK instance.
     */
    public final String instanceId = UUID.randomUUID().toString();
}
