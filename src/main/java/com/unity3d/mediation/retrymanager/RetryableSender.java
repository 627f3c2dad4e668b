package com.unity3d.mediation.retrymanager;

import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.tracking.EventSender;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Response;

/**
 * Runs a send again after each failed attempt (an exception or an unsuccessful HTTP status), up to
 * {@link #maxRetries} times, and gives every attempt's result to the callback.
 */
public class RetryableSender implements RetryManager {
    /**
     * How many times a failed send is run again; the initialization response sets it.
     */
    public volatile int maxRetries = 3;

    @Override
    public void runWithRetries(Function1<EventSender.EventCallback, Unit> block, String metricName,
                               EventSender.EventCallback callback, CallbackMode mode) {
        attempt(block, metricName, callback, new AtomicInteger(0));
    }

    private void attempt(Function1<EventSender.EventCallback, Unit> block, String metricName,
                         EventSender.EventCallback callback, AtomicInteger retries) {
        block.invoke(new EventSender.EventCallback() {
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
                retry();
            }

            @Override
            public void onResponse(Response response) {
                boolean failed = !response.isSuccessful();
                callback.onResponse(response);
                if (failed) {
                    retry();
                }
            }

            private void retry() {
                if (retries.incrementAndGet() <= maxRetries) {
                    Logger.fine("Retrying " + metricName + ", retry " + retries.get() + " of " + maxRetries);
                    attempt(block, metricName, callback, retries);
                }
            }
        });
    }
}
