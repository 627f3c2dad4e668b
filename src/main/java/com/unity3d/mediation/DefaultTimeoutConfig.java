/*
 * Collects header-bidding tokens for one load: getInstantiationEntries asks every adapter
 * registered through registerAdapter for a token, reports each success or error to the event
 * tracker, and waits on a latch sized to the adapter count for at most the token timeout. The
 * timeout set through setHeaderBiddingTokenFetchTimeout is read once at the start of each fetch,
 * so a change applies only to later loads.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.instantiationservice.AdNetworkPlacement;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;
import com.unity3d.mediation.mediationadapter.IHeaderBiddingTokenFetchListener;
import com.unity3d.mediation.mediationadapter.errors.HeaderBiddingTokenError;
import com.unity3d.mediation.tracking.AdEventTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the header-bidding adapters and fetches their tokens for each load.
 */
public class DefaultTimeoutConfig implements TimeoutConfig {
    /**
     * The token timeout until the initialization response sets one.
     */
    public static final long DEFAULT_TOKEN_TIMEOUT_MILLIS = 5000;

    /**
     * Receives the result of each token fetch.
     */
    public final AdEventTracker eventTracker;

    /**
     * The registered header-bidding adapters, by network name.
     */
    public final Map<String, AdapterWrapperInterface> bidders = new ConcurrentHashMap<>();

    /**
     * How long a token fetch may take.
     */
    public final AtomicLong tokenTimeoutMillis = new AtomicLong(DEFAULT_TOKEN_TIMEOUT_MILLIS);

    /**
     * @param eventTracker Receives the result of each token fetch.
     */
    public DefaultTimeoutConfig(AdEventTracker eventTracker) {
        this.eventTracker = eventTracker;
    }

    @Override
    public ArrayList<AdNetworkPlacement> getInstantiationEntries(String sessionId, String adUnitId, AdUnitFormat format) {
        // Reading the timeout once gives the adapters and the wait below the same deadline, even
        // if the timeout changes during the fetch.
        long timeout = tokenTimeoutMillis.get();
        // A thread-safe list, because adapters may answer on their own threads.
        List<AdNetworkPlacement> received = new CopyOnWriteArrayList<>();
        // With no adapters registered the count is zero, so the wait returns at once and the
        // result is an empty list.
        CountDownLatch done = new CountDownLatch(bidders.size());
        for (AdapterWrapperInterface bidder : bidders.values()) {
            AdNetwork adNetwork = AdSessionIds.toAdNetwork(bidder.getAdNetworkName());
            long start = AdSessionIds.elapsedRealtime();
            bidder.fetchHeaderBiddingToken(new IHeaderBiddingTokenFetchListener() {
                @Override
                public void onHeaderBiddingTokenReceived(String token) {
                    eventTracker.reportHeaderBiddingTokenSuccess(sessionId, adUnitId, adNetwork,
                            AdSessionIds.elapsedSince(start), bidder.getState());
                    received.add(new AdNetworkPlacement(adNetwork, token));
                    // Each adapter counts down once, whether it succeeds or fails; one that never
                    // answers is only ended by the timeout.
                    done.countDown();
                }

                @Override
                public void onHeaderBiddingTokenFailed(HeaderBiddingTokenError errorCode, String errorMessage) {
                    eventTracker.reportHeaderBiddingTokenError(sessionId, adUnitId, adNetwork, bidder.getState(),
                            errorCode, errorMessage, AdSessionIds.elapsedSince(start));
                    done.countDown();
                }
            }, format, timeout);
        }
        try {
            // Returns when every adapter has answered or the timeout has passed, whichever comes
            // first.
            done.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the tokens received so far are still
            // returned.
            Thread.currentThread().interrupt();
        }
        // A copy, so tokens that arrive after the wait do not change the list that this load uses.
        return new ArrayList<>(received);
    }

    @Override
    public void registerAdapter(String name, AdapterWrapperInterface adapter) {
        // Registering a second adapter under the same name replaces the first.
        bidders.put(name, adapter);
    }

    @Override
    public void setHeaderBiddingTokenFetchTimeout(long timeoutMillis) {
        tokenTimeoutMillis.set(timeoutMillis);
    }
}
