package com.unity3d.mediation.logger;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public final class Logger {
    /**
     * The log tag.
     */
    public static final String TAG = "UnityMediation";

    private Logger() {
    }

    /** Logs at info level. @param message The message. */
    public static void info(String message) {
        Log.i(TAG, message);
    }

    /** Logs at warning level. @param message The message. */
    public static void warning(String message) {
        Log.w(TAG, message);
    }

    /** Logs at debug level. @param message The message. */
    public static void fine(String message) {
        Log.d(TAG, message);
    }

    /** Logs at verbose level. @param message The message. */
    public static void finer(String message) {
        Log.v(TAG, message);
    }

    /** Logs at error level. @param message The message. */
    public static void severe(String message) {
        Log.e(TAG, message);
    }

    /**
     * Logs at error level with the throwable.
     *
     * @param message   The message.
     * @param throwable The cause.
     */
    public static void severe(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
