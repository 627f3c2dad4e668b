package com.unity3d.mediation;

/**
 * Thrown when an ad unit's configuration could not be had or is unusable.
 */
public class ConfigurationRequestException extends Exception {
    /**
     * @param message What went wrong.
     */
    public ConfigurationRequestException(String message) {
        super(message);
    }

    /**
     * @param message What went wrong.
     * @param cause   The cause.
     */
    public ConfigurationRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
