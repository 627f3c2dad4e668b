package com.unity3d.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;

import java.util.HashMap;
import java.util.Map;

/**
 * The consents that the app gives under each data privacy law, kept in the app's preferences.
 */
public final class DataPrivacy {
    /**
     * The preferences that the consents are kept in.
     */
    public static final String PREFERENCES = "unity_mediation_data+privacy";

    private DataPrivacy() {
    }

    /**
     * Records the consent that the user gave under a law.
     *
     * @param context The app's context.
     * @param law     The law.
     * @param status  The consent.
     */
    public static void userGaveConsent(Context context, AdapterDataPrivacyLaw law, AdapterConsentStatus status) {
        preferences(context).edit().putString(law.name(), status.name()).apply();
    }

    /**
     * @param context The app's context.
     * @return The consent given under each law that the app gave one for.
     */
    public static Map<AdapterDataPrivacyLaw, AdapterConsentStatus> getConsents(Context context) {
        SharedPreferences preferences = preferences(context);
        Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents = new HashMap<>();
        for (AdapterDataPrivacyLaw law : AdapterDataPrivacyLaw.values()) {
            String status = preferences.getString(law.name(), null);
            if (status != null) {
                consents.put(law, AdapterConsentStatus.valueOf(status));
            }
        }
        return consents;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
