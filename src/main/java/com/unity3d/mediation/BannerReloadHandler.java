/*
 * Runs banner reload work on its own background thread, exposing a Handler bound to that thread's
 * Looper.
 */
package com.unity3d.mediation;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BannerReloadHandler {
    public final HandlerThread handlerThread;
    public final Handler handler;
    public final Looper looper;

    public BannerReloadHandler(){
        this.handlerThread = new HandlerThread("unity-mediation-banner-reload-handler-thread");
        // The thread must start before getLooper(), which waits until the thread's Looper exists.
        this.handlerThread.start();
        this.looper = this.handlerThread.getLooper();
        this.handler = new Handler(this.looper);
    }
}
