package com.unity3d.mediation.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the app's installation id in its own preferences, made once.
 */
public class DefaultUtilityProvider implements InstallationRegistry {
    /**
     * The preferences that the installation id is kept in.
     */
    public static final String PREFERENCES = "unity_mediation_installation";

    /**
     * The key of the installation id.
     */
    public static final String INSTALLATION_ID = "installation_id";

    @Override
    public void register(Activity activity) {
        getInstallationId(activity);
    }

    /**
     * @param context The app's context.
     * @return The app's installation id, made and kept on the first call.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String installationId = preferences.getString(INSTALLATION_ID, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALLATION_ID, installationId).apply();
        }
        return installationId;
    }
}
