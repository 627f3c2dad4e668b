package com.unity3d.mediation.ad;

import com.unity3d.mediation.AdState;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds an ad's state and guards its load and show transitions.
 */
public class AdStateHolder {
    /**
     * The ad unit the state belongs to.
     */
    public final String adUnitId;

    /**
     * The current state.
     */
    public final AtomicReference<AdState> state = new AtomicReference<>(AdState.UNLOADED);

    /**
     * Creates a holder in the UNLOADED state.
     *
     * @param adUnitId The ad unit the state belongs to.
     */
    public AdStateHolder(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * @return The current state.
     */
    public AdState getState() {
        return state.get();
    }

    /**
     * Sets the state.
     *
     * @param newState The new state.
     */
    public void setState(AdState newState) {
        state.set(newState);
    }

    /**
     * Moves from UNLOADED to LOADING.
     *
     * @throws AdStateException when the ad is not UNLOADED; it carries the state it is in.
     */
    public void startLoading() throws AdStateException {
        transition(AdState.UNLOADED, AdState.LOADING, "load");
    }

    /**
     * Moves from LOADED to SHOWING.
     *
     * @throws AdStateException when the ad is not LOADED; it carries the state it is in.
     */
    public void startShowing() throws AdStateException {
        transition(AdState.LOADED, AdState.SHOWING, "show");
    }

    private void transition(AdState from, AdState to, String action) throws AdStateException {
        if (!state.compareAndSet(from, to)) {
            AdState current = state.get();
            throw new AdStateException(current, String.format("AdUnit with adUnitId: %s can't %s while it is %s.",
                    adUnitId, action, current));
        }
    }
}
