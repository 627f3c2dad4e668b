package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;

/**
 *  MediationException is defined to hold additional information of why the ad failed to load.
 *  It carries the LoadError describing the failure alongside the message of a ConfigurationRequestException.
 */
public class MediationException extends ConfigurationRequestException {
    public final LoadError loadError;

    /**
     * Creates a new MediationException instance.
     *
     * @param message   The message describing the cause of exception.
     * @param loadError The LoadError describing the reason of exception.
     */
    public MediationException(String message, LoadError loadError) {
        super(message);
        this.loadError = loadError;
    }
}
