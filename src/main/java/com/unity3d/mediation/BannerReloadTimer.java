package com.unity3d.mediation;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Fires the reload callback after a delay that counts only the time the activity spends resumed.
 */
public class BannerReloadTimer {
    public final BannerReloadHandler reloadHandler;
    public final ActivityLifecycleTracker lifecycleTracker;
    public final ActivityLifecycleTracker.ActivityStateListener lifecycleListener;
    public final Runnable callback;
    public final AtomicLong lastResumeTime = new AtomicLong(-1);
    /**
     * -1 means nothing is scheduled; scheduleReload never posts a negative delay.
     */
    public final AtomicLong remainingDelayMillis = new AtomicLong(-1);

    /**
     * Creates an instance of the class.
     * @param lifecycleTracker Requires a active activity lifecycle tracker instance.
     * @param callback The callback method that will be initiated at the schedule time.
     */
    public BannerReloadTimer(ActivityLifecycleTracker lifecycleTracker, Runnable callback) {
        this.callback = callback;
        this.lifecycleListener = createLifecycleListener();

        this.lifecycleTracker = lifecycleTracker;
        this.lifecycleTracker.addListener(this.lifecycleListener);

        this.reloadHandler = new BannerReloadHandler();
    }

    /**
     * Creates a listener that pauses the reload countdown while the activity is paused
     * and resumes it when the activity is resumed.
     * @return the listener.
     */
    public final ActivityLifecycleTracker.ActivityStateListener createLifecycleListener() {
        return (state) -> {
            if (state == ActivityLifecycleTracker.ActivityState.RESUMED) {
                this.lastResumeTime.set(SystemClock.elapsedRealtime());
                // The delay saved on pause is posted again. For example, a 30000 ms delay resumed
                // at 1000 and paused at 11000 leaves 20000 ms, which is rescheduled here.
                scheduleReload(this.remainingDelayMillis.get());
            } else if (state == ActivityLifecycleTracker.ActivityState.PAUSED) {
                synchronized (this) {
                    this.remainingDelayMillis.set(
                            this.remainingDelayMillis.get() - (SystemClock.elapsedRealtime() - this.lastResumeTime.get()));
                    // Removing the pending post stops the countdown while paused; the time left is
                    // kept in remainingDelayMillis.
                    if (this.reloadHandler.handler.hasMessages(0)) {
                        this.reloadHandler.handler.removeCallbacksAndMessages(null);
                    }
                }
            }
        };
    }

    /**
     * Schedules a reload based on a delay in milliseconds.
     *
     * @param delayMillis Delay in milliseconds before the reload is initiated.
     */
    public synchronized void scheduleReload(long delayMillis) {
        this.lastResumeTime.set(SystemClock.elapsedRealtime());
        this.remainingDelayMillis.set(delayMillis);

        // While the activity is not resumed, only the delay is stored. The RESUMED listener posts
        // it later.
        if (this.lifecycleTracker.state.get() == ActivityLifecycleTracker.ActivityState.RESUMED) {
            if (delayMillis >= 0L) {
                // Any earlier pending reload is dropped first, so at most one reload is queued at
                // a time.
                if (this.reloadHandler.handler.hasMessages(0)) {
                    this.reloadHandler.handler.removeCallbacksAndMessages(null);
                }
                this.reloadHandler.handler.postDelayed(this.callback, delayMillis);
            }
        }
    }
}
