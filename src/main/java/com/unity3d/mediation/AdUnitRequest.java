package com.unity3d.mediation;

import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;
import com.unity3d.mediation.waterfallservice.NetworkAdLoaderFactory;

import java.util.Map;

/**
 * One load of an ad unit: what its configuration is requested with and how its line items are loaded.
 *
 * @param <A> The adapter's ad type.
 */
public class AdUnitRequest<A> {
    /** The ad unit's format. */
    public final AdUnitFormat2 adUnitFormat;
    /** The app's mediation (game) id. */
    public final String mediationId;
    /** The ad unit. */
    public final String adUnitId;
    /** The app's package name. */
    public final String packageName;
    /** The consents the app gave. */
    public final Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents;
    /** Whether personal data is to be scrubbed. */
    public final boolean scrubPii;
    /** The app's load parameters; may be null. */
    public final Map<String, String> loadParameters;
    /** Creates the loaders of the format's ads. */
    public final NetworkAdLoaderFactory<A> adLoaderFactory;
    /** The app session. */
    public final String sessionId;
    /** The app's installation id, as the initialization service has it. */
    public final String installationId;

    /**
     * Creates a request.
     *
     * @param adUnitFormat    The ad unit's format.
     * @param mediationId     The app's mediation (game) id.
     * @param adUnitId        The ad unit.
     * @param packageName     The app's package name.
     * @param consents        The consents the app gave.
     * @param scrubPii        Whether personal data is to be scrubbed.
     * @param loadParameters  The app's load parameters; may be null.
     * @param adLoaderFactory Creates the loaders of the format's ads.
     */
    public AdUnitRequest(AdUnitFormat2 adUnitFormat, String mediationId, String adUnitId, String packageName,
                         Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents, boolean scrubPii,
                         Map<String, String> loadParameters, NetworkAdLoaderFactory<A> adLoaderFactory) {
        this.adUnitFormat = adUnitFormat;
        this.mediationId = mediationId;
        this.adUnitId = adUnitId;
        this.packageName = packageName;
        this.consents = consents;
        this.scrubPii = scrubPii;
        this.loadParameters = loadParameters;
        this.adLoaderFactory = adLoaderFactory;
        // The session id is taken at construction, so a request keeps the session it was created
        // in.
        this.sessionId = AdSessionIds.getSessionId();
        ConfigProvider services = ServiceContainer.INSTANCE;
        // ServiceContainer.INSTANCE can be null before the SDK is initialized; the installation id
        // is then null instead of the constructor throwing.
        this.installationId = services == null ? null : services.getInitializationService().getInstallationId();
    }
}
