package com.unity3d.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks activity lifecycle events for the provided activity.
 */

public class ActivityLifecycleTracker {

    /**
     * The list of activity state lifecycle events
     */
    public enum ActivityState {
        RESUMED,
        PAUSED,
        DESTROYED,
        UNKNOWN
    }

    /**
     * Activity state listener events
     */
    public interface ActivityStateListener {

        /**
         * Event that is triggered when the activity state changes
         *
         * @param state The new state of the tracked activity
         */
        void onStateChanged(ActivityState state);
    }

    /**
     * The activity being tracked
     */

    public final Activity activity;
    /**
     * The activity lifecycle callbacks
     */
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * The current state of the activity
     */
    public final AtomicReference<ActivityState> state;

    /**
     * The list of listeners currently listening for an activity state change
     */
    public final List<ActivityStateListener> listeners;

    /**
     * Creates the activity lifecycle tracker and starts listening to activity lifecycle events
     *
     * @param host     The host to get the current activity from
     * @param activity The activity to track
     */
    public ActivityLifecycleTracker(final ActivityHost host, final Activity activity) {
        this.activity = activity;

        // The host must also implement ActivityAccessor, or this cast throws ClassCastException.
        Activity current = ((ActivityAccessor) host).getCurrentActivity();
        // The tracked activity starts as RESUMED only if it is the very instance the host reports
        // as current. Otherwise it stays UNKNOWN until its first resume or pause callback.
        ActivityState initialState = current == activity ? ActivityState.RESUMED : ActivityState.UNKNOWN;
        this.state = new AtomicReference<>(initialState);
        // This is a synchronized list, so addListener and the snapshot copy in notifyListeners do
        // not interleave.
        this.listeners = Collections.synchronizedList(new ArrayList<>());

        this.lifecycleCallbacks = createLifecycleCallbacks();
        // The callbacks are registered on the Application, so they fire for every activity. Each
        // handler keeps only events for the tracked instance.
        activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * Creates the activity lifecycle callback listener
     */
    public final Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // No-op
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // No-op
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (ActivityLifecycleTracker.this.activity == activity) {
                    state.set(ActivityState.RESUMED);
                    notifyListeners(ActivityLifecycleTracker.this);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (ActivityLifecycleTracker.this.activity == activity) {
                    state.set(ActivityState.PAUSED);
                    notifyListeners(ActivityLifecycleTracker.this);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // No-op
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // No-op
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (ActivityLifecycleTracker.this.activity == activity) {
                    state.set(ActivityState.DESTROYED);
                    notifyListeners(ActivityLifecycleTracker.this);
                    // After DESTROYED no further events are expected, so the tracker detaches and
                    // the Application stops holding these callbacks.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
    }

    /**
     * Alerts all current listeners of the given tracker that the activity state has changed
     */
    public static void notifyListeners(ActivityLifecycleTracker tracker) {
        // This iterates over a copy, so a listener that adds listeners while being notified does
        // not cause a ConcurrentModificationException. Each listener reads the state at call time.
        for (ActivityStateListener listener : new ArrayList<>(tracker.listeners)) {
            listener.onStateChanged(tracker.state.get());
        }
    }

    /**
     * Appends the provided listener to the list of current listeners
     *
     * @param listener The listener to add to the list of listeners
     */
    public void addListener(ActivityStateListener listener) {
        // Listeners equal to one already added are ignored, so each listener hears a change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
