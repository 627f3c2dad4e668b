package com.unity3d.mediation;

import android.content.Context;

import com.unity3d.mediation.utilities.DefaultUtilityProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the app initializes the SDK with.
 */
public class InitializationConfiguration {
    /**
     * The app's context.
     */
    public final Context context;

    /**
     * The app's mediation (game) id.
     */
    public final String mediationId;

    /**
     * Hears how the initialization ended; may be null.
     */
    public final IInitializationListener listener;

    /**
     * Extra parameters; {@code installation_id} is the app's installation id, taken from the
     * installation registry when the app gives none.
     */
    public final Map<String, String> parameters;

    /**
     * Creates a configuration.
     *
     * @param context     The app's context.
     * @param mediationId The app's mediation (game) id.
     * @param listener    Hears how the initialization ended; may be null.
     * @param parameters  Extra parameters; may be null.
     */
    public InitializationConfiguration(Context context, String mediationId, IInitializationListener listener,
                                       Map<String, String> parameters) {
        this.context = context;
        this.mediationId = mediationId;
        this.listener = listener;
        Map<String, String> all = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
        all.putIfAbsent("installation_id", DefaultUtilityProvider.getInstallationId(context));
        this.parameters = Collections.unmodifiableMap(all);
    }
}
