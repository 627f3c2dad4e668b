package com.unity3d.mediation.ad;

import com.unity3d.mediation.AdState;

/**
 * Thrown when an ad's state forbids a load or a show.
 */
public class AdStateException extends Exception {
    /**
     * The state that forbade the call.
     */
    public final AdState state;

    /**
     * Why the call was refused.
     */
    public final String reason;

    /**
     * Creates the exception.
     *
     * @param state  The state that forbade the call.
     * @param reason Why the call was refused.
     */
    public AdStateException(AdState state, String reason) {
        super(reason);
        this.state = state;
        this.reason = reason;
    }
}
