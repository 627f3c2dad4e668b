package com.unity3d.mediation;

/**
 * Runs tasks on the main thread.
 */
public interface MainThreadExecutor {
    /**
     * Posts the task to the main thread.
     *
     * @param runnable The task.
     */
    void post(Runnable runnable);
}
