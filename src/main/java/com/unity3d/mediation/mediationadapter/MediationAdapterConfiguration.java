package com.unity3d.mediation.mediationadapter;

import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What an adapter is given to initialize or to create an ad: the network's parameters and the
 * consents that the app gave.
 */
public class MediationAdapterConfiguration {
    /**
     * The ad network's parameters.
     */
    public final Map<String, String> adapterParameters;

    /**
     * The consent the app gave for each data privacy law.
     */
    public final Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents;

    /**
     * Creates a configuration.
     *
     * @param adapterParameters The ad network's parameters.
     * @param consents          The consent the app gave for each data privacy law.
     */
    public MediationAdapterConfiguration(Map<String, String> adapterParameters,
                                         Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents) {
        this.adapterParameters = Collections.unmodifiableMap(new HashMap<>(adapterParameters));
        this.consents = Collections.unmodifiableMap(new HashMap<>(consents));
    }
}
