package com.unity3d.mediation;

import android.content.Context;

public class ContextWrapper implements ContextHolder {

    /**
     * The application context to hold for retrieving context in API calls
     */
    public final Context context;

    public ContextWrapper(Context context) {
        this.context = context;
    }
}
