package com.unity3d.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the app's last resumed activity, through the application's lifecycle callbacks.
 */
public class ActivityAccessor implements ActivityHost, Application.ActivityLifecycleCallbacks {

    /**
     * The last resumed activity.
     */
    public final AtomicReference<WeakReference<Activity>> currentActivity =
            new AtomicReference<>(new WeakReference<>(null));

    /**
     * Starts following the application's activities.
     *
     * @param application The application.
     */
    public ActivityAccessor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * @return The last resumed activity, or null.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get().get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity.set(new WeakReference<>(activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (getCurrentActivity() == activity) {
            currentActivity.set(new WeakReference<>(null));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // No-op
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // No-op
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // No-op
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // No-op
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // No-op
    }
}
