/*
 * Unit tests of AdStateHolder transitions. startLoading is allowed from UNLOADED, and startShowing
 * from LOADED. In every other state tried, each call throws AdStateException carrying the state it
 * met. A refused startLoading also leaves the state unchanged.
 */
package com.unity3d.mediation.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.unity3d.mediation.AdState;

import org.junit.Test;

public class AdStateHolderTest {

    @Test
    public void loadThenShowMoveThroughTheStates() throws AdStateException {
        AdStateHolder holder = new AdStateHolder("unit");
        holder.startLoading();
        assertEquals(AdState.LOADING, holder.getState());
        // setState skips the transition checks and moves the holder straight to LOADED, the only
        // state in which startShowing is allowed.
        holder.setState(AdState.LOADED);
        holder.startShowing();
        assertEquals(AdState.SHOWING, holder.getState());
    }

    @Test
    public void forbiddenTransitionsThrowWithTheStateTheyMet() {
        // Every state but UNLOADED must refuse startLoading.
        for (AdState state : new AdState[]{AdState.LOADING, AdState.LOADED, AdState.SHOWING}) {
            AdStateHolder holder = new AdStateHolder("unit");
            holder.setState(state);
            AdStateException e = assertThrows(AdStateException.class, holder::startLoading);
            assertEquals(state, e.state);
            assertEquals(state, holder.getState());
        }
        // Every state but LOADED must refuse startShowing, with the exception's message equal to
        // its reason.
        for (AdState state : new AdState[]{AdState.UNLOADED, AdState.LOADING, AdState.SHOWING}) {
            AdStateHolder holder = new AdStateHolder("unit");
            holder.setState(state);
            AdStateException e = assertThrows(AdStateException.class, holder::startShowing);
            assertEquals(state, e.state);
            assertEquals(e.reason, e.getMessage());
        }
    }
}
