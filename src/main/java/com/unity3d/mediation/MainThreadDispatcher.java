package com.unity3d.mediation;

import android.os.Handler;
import android.os.Looper;

/**
 * A main thread executor that posts each task it receives to the main thread.
 */
public class MainThreadDispatcher implements MainThreadExecutor {

    public final Handler handler;

    /**
     * Initialize the dispatcher.
     */
    public MainThreadDispatcher() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
