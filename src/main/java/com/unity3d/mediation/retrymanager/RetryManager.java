package com.unity3d.mediation.retrymanager;

import com.unity3d.mediation.tracking.EventSender;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs a send again when it fails.
 */
public interface RetryManager {
    /**
     * When the callback hears the attempts.
     */
    enum CallbackMode {
        /** The callback hears every attempt's result. */
        PER_ATTEMPT
    }

    /**
     * Runs the send, and runs it again after each failed attempt, up to the retry count.
     *
     * @param block      The send; it reports its result to the callback it is given.
     * @param metricName What is sent, for the log.
     * @param callback   Hears the results.
     * @param mode       When the callback hears them.
     */
    void runWithRetries(Function1<EventSender.EventCallback, Unit> block, String metricName,
                        EventSender.EventCallback callback, CallbackMode mode);
}
